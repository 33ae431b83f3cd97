/*
 * Result codes for import and export: Success or a specific failure reason, such as zip, checksum,
 * password or temp directory errors.
 */
package com.zenvitec.cv;

public final class CvResult {
		
	public enum Import {
		Success,
		
		FailForUnknownError		 ,
		FailForInvalidArgument   ,

		FailOpenZip              ,  
		FailReadZip              ,  
		FailCloseZip             , 
		FailChecksum             , 
		FailLoadFile             ,
		FailCreateTempDir        ,
		FailConvertBusy          , 
		FailConvert              ,
		FailPassword              ,
		
		FailEdition;
	}
	/**
	 * Unlike Import, this set has encryption and state-file failures instead of checksum,
	 * file-load and edition failures.
	 */
	public enum Export {
		Success,
		
		FailForUnknownError		 ,
		FailForInvalidArgument   ,                   
		
		FailCreateZip            , 
		FailWriteZip             , 
		FailCloseZip             , 
		FailEncrypt              , 
		FailLoadStateDataFile    ,
		FailCreateTempDir        ,
		FailConvertBusy          , 
		FailConvert              ,
		FailPassword;
	};
}
