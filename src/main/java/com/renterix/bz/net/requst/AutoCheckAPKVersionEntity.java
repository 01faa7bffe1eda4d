/*
 * Request body whose two values are fixed by field initializers and have no setters.
 */
package com.renterix.bz.net.requst;

import java.io.Serializable;

public class AutoCheckAPKVersionEntity implements Serializable {

    String code = "C004";
    String ce = "android";
    public AutoCheckAPKVersionEntity(){

    }
}
