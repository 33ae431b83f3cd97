/*
 * Holds constants for customized builds: a base server address for each of the DEV, BETA and HON
 * stages, the digital-cabinet bases reusing the DEV and HON ones, and the isPreOwl flag.
 */
package com.zenvitec.noteanytime;

/**
 * カスタマイズビルド専用の定数を定義。
 */
public class CustomBuild {

	public static final String MMJ_SERVER_URL_BASE_DEV = "https://cabinet-dev.service.example/";
	public static final String MMJ_SERVER_URL_BASE_BETA = "http://cabinet-beta.service.example/";
	public static final String MMJ_SERVER_URL_BASE_HON = "https://cabinet.service.example/";

	public static final String DIGITAL_CABINET_URL_BASE_DEV  = MMJ_SERVER_URL_BASE_DEV;
	public static final String DIGITAL_CABINET_URL_BASE_HON = MMJ_SERVER_URL_BASE_HON;

	 public static final boolean isPreOwl = false;
}
