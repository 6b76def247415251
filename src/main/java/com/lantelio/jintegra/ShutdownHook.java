/*
 * A thread whose run logs an info line, releases everything tracked by Cleaner through releaseAll,
 * and then logs a second info line.
 */
package com.lantelio.jintegra;

class ShutdownHook extends Thread{
    
    public void run() {
    	Log.info(decode(""));
		Cleaner.releaseAll();
    	Log.info(decode(""));
    }
    /**
     * XORs each char with one of five keys chosen by index modulo 5, so applying it twice returns
     * the input.
     */
    private static String decode(String str) {
	        char[] ret = str.toCharArray();
	        int len = ret.length;
	        for (int i = 0; i < len; i++) {
	            switch (i % 5) {
		            case 0:
		                ret[i] ^= 33;
	                break;
		
		            case 1:
		                ret[i] ^= 115;
		                break;
		
		            case 2:
		                ret[i] ^= 96;
		                break;
		
		            case 3:
		                ret[i] ^= 11;
		                break;
		
		            default:
		                ret[i] ^= 28;
	            }
	        }
	        return new String(ret);
	    }
}
