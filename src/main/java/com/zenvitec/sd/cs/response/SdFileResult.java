/*
 * Result carrying a local file and its MIME type string.
 */
package com.zenvitec.sd.cs.response;

import java.io.File;

public class SdFileResult extends SdResponseResult
   {
   public String mimeType;
   public File file;
   }
