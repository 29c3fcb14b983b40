/*
 * Saves highScore and unlockedStages from GameCanvas to one record in the GRM1 record store and
 * reads them back. saveAll writes a long and then an int into a byte array and stores it as record
 * 1, creating the store if needed. loadAll reads record 1 in the same order. Each method returns
 * whether it succeeded and swallows failures after trying to close the store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * RecordStore  管理器
 * 
 */
public final class RecordStoreManager {

    /**
     * 将应保存的数据保存到recordstore
     * 
     * @return 是否保存成功
     */
    public static boolean saveAll() {
        boolean saved = false;
        System.out.println("<saveAll>");
        DataOutputStream dos = null;
        ByteArrayOutputStream bos = null;
        int bug = 0;
        RecordStore rs = null;

        try {

            // -------------------------------------------------------------
            // 将数据写入到dos中
            bos = new ByteArrayOutputStream();
            dos = new DataOutputStream(bos);
            bug = 1;

            // The record is 12 bytes, a long then an int, and loadAll reads it in this order, so
            // any change here must be made there too.
            dos.writeLong(GameCanvas.highScore);
            dos.writeInt(GameCanvas.unlockedStages);
            
            // 获取byte数组
            byte[] buf = bos.toByteArray();
            bos.close();
            dos.close();

            // -------------------------------------------------------------
            // 将buf写入到GRM1 recordstore
            rs = RecordStore.openRecordStore("GRM1", true);
            
            // A non-empty store is expected to hold its data in record 1, which is the id
            // addRecord gives the first record of a new store.
            if (rs.getNumRecords() != 0) {
                rs.setRecord(1, buf, 0, buf.length);
            } else {
                rs.addRecord(buf, 0, buf.length);
            }
            rs.closeRecordStore();
            saved = true;
        } catch (Exception e) {
            System.out.println("saveAll err--------" + e + ",debug=" + bug);
            try {
                // If the failure happened before the store opened, rs is null and the inner catch
                // drops the resulting exception.
                rs.closeRecordStore();
            } catch (Exception e2) {
            }
        }
        return saved;
    }

    /**
     * 从recordstore获取存档信息，并复制到相应的变量中去
     * 
     * @return 是否成功读取存档
     */
    public static boolean loadAll() {
        System.out.println("<readAll>");
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        int bug = 0;
        RecordStore rs = null;

        try {

            try {
                // Passing false keeps a missing store from being created, so a first run returns
                // false and leaves the GameCanvas values unchanged.
                rs = RecordStore.openRecordStore("GRM1", false);
            } catch (RecordStoreNotFoundException not_exist) {
                System.out.println("NO  'ZD' recordstore!!");
                return false;
            } catch (Exception notbad) {
                return false;
            }

            bais = new ByteArrayInputStream(rs.getRecord(1));
            dis = new DataInputStream(bais);
            bug = 2;
            
            GameCanvas.highScore = dis.readLong();
            GameCanvas.unlockedStages = dis.readInt();
            
            bais.close();
            dis.close();
            rs.closeRecordStore();
            return true;
        } catch (Exception e) {
            System.err.println("readAll err: " + e + " debug=" + bug);
            try {
                rs.closeRecordStore();
            } catch (Exception e2) {
            }
            return false;
        }

    }

}
