/*
 * Single-method callback that receives a finished task's result as an untyped Object.
 */
package com.renrovia.amtbtn.Get_web_data.Download.Json;

public interface JsonCallBack {

    void onTaskComplete(Object responseList);

}
