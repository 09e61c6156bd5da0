/*
 * Pairs an address name with an int checkernum through plain getters and setters, and prints as
 * the bare name.
 */
package im.moster.datatype;

public class AddressInfo {

	private String addressname;
	private int checkernum;
	
	public int getCheckerNumber(){		
		return checkernum;
	}
	
	public void setCheckerNumber(int checkernum){		
		this.checkernum = checkernum;
	}
	
	public String getAddressName() {		
		return addressname;
	}
	public void setAddressName(String addressname) {		
		this.addressname = addressname;
	}	
	
	/**
	 * The address name must be set first, because this calls toString on that field.
	 */
	public String toString() {
		return addressname.toString();
	}	
}
