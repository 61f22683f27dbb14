/*
 * An SSH session to one machine of T_MC_MACHINE, opened with its password and without a host-key
 * check. LinuxHelper runs commands and sftp transfers over the session; close ends it. A missing
 * machine or a failed connection is a SelfUpgradeException.
 */
package kd.bos.mc.selfupgrade.util.linux;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mc.selfupgrade.SelfUpgradeException;

public class SSH {

    final Session session;

    public SSH(long machineId) {
        Object[] machine = DB.query(DBRoute.base, "SELECT FHOST, FPORT, FUSER, FPASSWORD FROM T_MC_MACHINE WHERE FID = ?",
                new Object[]{machineId}, rs -> rs.next()
                        ? new Object[]{rs.getString(1), rs.getInt(2), rs.getString(3), rs.getString(4)} : null);
        if (machine == null) {
            throw new SelfUpgradeException(String.format(ResManager.loadKDString("机器%s不存在", "SSH_0",
                    "bos-mc-selfupgrade", new Object[0]), machineId));
        }
        try {
            session = new JSch().getSession((String) machine[2], (String) machine[0], (Integer) machine[1]);
            session.setPassword((String) machine[3]);
            session.setConfig("StrictHostKeyChecking", "no");
            session.setConfig("PreferredAuthentications", "password");
            session.connect(30000);
        } catch (JSchException e) {
            throw new SelfUpgradeException(String.format(ResManager.loadKDString("无法连接机器%s：%s", "SSH_1",
                    "bos-mc-selfupgrade", new Object[0]), machine[0], e.getMessage()), e);
        }
    }

    public void close() {
        session.disconnect();
    }
}
