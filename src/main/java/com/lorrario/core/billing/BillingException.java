/*
 * Checked exception that carries an integer billing result code alongside the usual message and
 * cause; getResult reads the code.
 */
package com.lorrario.core.billing;

public class BillingException extends Exception {

	/**
	 * Package-private, so classes in this package can read or change the code directly.
	 */
	int mResult;
	
	private static final long serialVersionUID = 9152976173028589223L;
	
    public BillingException(int response) {
        mResult = response;
    }

    public BillingException(int response, String message) {
        super(message);
        mResult = response;
    }

    public BillingException(int response, Exception cause) {
        super(cause);
        mResult = response;
    }

    public BillingException(int response, String message, Exception cause) {
        super(message, cause);
        mResult = response;
    }
    
    public int getResult(){
    	return mResult;
    }

}
