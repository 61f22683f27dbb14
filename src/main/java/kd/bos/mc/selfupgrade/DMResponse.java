/*
 * The data of the deploy service's reply to an upgrade request; taskid names the task it started.
 */
package kd.bos.mc.selfupgrade;

import com.alibaba.fastjson.JSONObject;

public class DMResponse {

    private final JSONObject data;

    public DMResponse(JSONObject data) {
        this.data = data;
    }

    public long getTaskId() {
        return data.getLongValue("taskid");
    }
}
