/*
 * Pairs a text-unit id with the id of a user editing it, and is built only through the static
 * factory. equals matches two pairs only when both ids match, which lets list remove and lookup
 * calls find an entry by value. Both ids must be non-null for equals to work.
 */
package com.zenvitec.un.text;

public class UnTextUnitEditUserInfo {
    private String _unitId;
    private String _editUserId;
	
	private UnTextUnitEditUserInfo(){
	}
	
	public static UnTextUnitEditUserInfo createTextUnitEditUserInfo(String unitId,String editUserId){
		UnTextUnitEditUserInfo info = new UnTextUnitEditUserInfo();
		info._unitId = unitId;
		info._editUserId = editUserId;
		return info;
	}
	
	@Override
	public boolean equals(Object object){
		boolean isEquals = false;
		if(object instanceof UnTextUnitEditUserInfo)
		{
			UnTextUnitEditUserInfo otherInfo = (UnTextUnitEditUserInfo)object;
			// Both ids on this side must be non-null, or the comparison throws.
			if(this._unitId.equals(otherInfo._unitId) && this._editUserId.equals(otherInfo._editUserId))
			{
				isEquals = true;
			}
		}
		return isEquals;
	}

	public String getUnitId() { return _unitId; }
	
	public String getEditUserId() { return _editUserId; }
}
