/*
 * Callback through which initialization reports its result, with GameServices passing it to native
 * code.
 */
package com.lorrario.core.gs;

public interface ServiceListener
{
    public void onInitialized(GameServices.GSInitializationResult nStatus,String sErrorMsg);
}
