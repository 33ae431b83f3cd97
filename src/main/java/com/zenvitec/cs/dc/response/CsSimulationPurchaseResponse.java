/*
 * Reuses every field of the share-info response unchanged and adds none of its own.
 */
package com.zenvitec.cs.dc.response;

public class CsSimulationPurchaseResponse extends CsGetShareInfoResponse{

}
