/*
 * Declares a void path check and a file check returning a boolean.
 */
package com.renrovia.amtbtn.Get_web_data.MkDir;

public interface Dir_connect {

    void checkPath();
    boolean checkFile();

}
