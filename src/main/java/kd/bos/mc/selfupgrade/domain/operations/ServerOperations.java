/*
 * Picks the file-operation backend from configuration. When mc_nginx_server is set, Openresty is
 * used. Otherwise a Windows local path selects Windows, and anything else falls back to Linux over
 * SSH. serverType reports the kind, and getServerOperation builds the instance.
 */
package kd.bos.mc.selfupgrade.domain.operations;

import kd.bos.mc.selfupgrade.SelfParamsHelper;
import kd.bos.mc.selfupgrade.util.CommonUtils;
import kd.bos.mc.selfupgrade.util.linux.SSH;
import kd.bos.util.StringUtils;

/**
 * 文件操作实现类工厂
 */
public class ServerOperations {

    /**
     * 获取当前的升级环境类型
     *
     * @return fileserver类型
     */
    public static ServerOperation.Server serverType() {
        ServerOperation.Server result = ServerOperation.Server.LINUX;
        //  1. 配置了nginx服务器
        String nginx = System.getProperty("mc_nginx_server");
        if (StringUtils.isNotEmpty(nginx)) {
            result = ServerOperation.Server.OPENRESTY;
        }
        //  2. Windows本地路径
        else {
            // Here the Windows case is decided from the appstore path.
            String appstorePath = SelfParamsHelper.getInstance().getAppstorePath();

            if (CommonUtils.isWindowsLoaclPath(appstorePath)) {
                result = ServerOperation.Server.WINDOWS;
            }
        }
        return result;
    }

    /**
     * 获取文件操作实现类实例
     *
     * @return 返回实现类实例
     */
    public static ServerOperation getServerOperation() {
        String nginx = System.getProperty("mc_nginx_server");
        SelfParamsHelper paramsHelper = SelfParamsHelper.getInstance();
        if (StringUtils.isNotEmpty(nginx)) {
            return new OpenrestyOperation();
        }

        // Here the Windows case is decided from the patch warehouse path, not the appstore path
        // used in serverType.
        String patchWarehousePath = paramsHelper.getPatchWarehousePath();
        if (CommonUtils.isWindowsLoaclPath(patchWarehousePath)) {
            return new WindowsOperation();
        }

        // The SSH client targets the patch warehouse machine id and is handed to the Linux
        // operation.
        return new LinuxOperation(new SSH(paramsHelper.getPatchWarehouseMachineId()));
    }
}
