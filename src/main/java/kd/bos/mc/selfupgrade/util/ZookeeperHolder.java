/*
 * The process's one ZooKeeper client, connected on first use to the address in the setting
 * mc.zookeeper.address.
 */
package kd.bos.mc.selfupgrade.util;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;

public class ZookeeperHolder {

    private static CuratorFramework client;

    public static synchronized CuratorFramework getClient() {
        if (client == null) {
            client = CuratorFrameworkFactory.newClient(System.getProperty("mc.zookeeper.address", "localhost:2181"),
                    new ExponentialBackoffRetry(1000, 3));
            client.start();
        }
        return client;
    }
}
