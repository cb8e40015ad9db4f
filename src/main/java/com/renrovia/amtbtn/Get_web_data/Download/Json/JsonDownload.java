/*
 * Declares one setter through which implementers receive a JSON name string.
 */
package com.renrovia.amtbtn.Get_web_data.Download.Json;

public interface JsonDownload {

    void setJsonName(String jsonName);
}
