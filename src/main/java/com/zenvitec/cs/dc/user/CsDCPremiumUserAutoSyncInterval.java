/*
 * Auto-sync interval choices as second counts, for example 60*15 = 900 and 60*60*24 = 86400, with
 * NEVER set to -1.
 */
package com.zenvitec.cs.dc.user;

public class CsDCPremiumUserAutoSyncInterval {
	static public double NEVER=-1;
	static public double INTERVAL15MIN=60*15;
	static public double INTERVAL30MIN=60*30;
	static public double INTERVAL60MIN=60*60;
	static public double INTERVAL01DAY=60*60*24;
}
