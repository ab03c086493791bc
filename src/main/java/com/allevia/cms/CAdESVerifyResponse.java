/*
 * Plain mutable holder for a verification outcome; fields start false or null until assigned.
 */
package com.allevia.cms;

import ru.ZalteVio.CAdES.CAdESSigner;

public class CAdESVerifyResponse {
    public boolean verifyStatus;
    public CAdESSigner[] signers;
    public boolean isDetached;
}
