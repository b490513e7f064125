package biz.evvimex.clouddirectory.core;

public class CSUserAttributes {
	// relationship manager for CS EC
	public static final String attr_rm = "cs.pb.cu.rm";

	// CIF of user
	public static final String attr_cif = "cs.pb.cu.cif";

	// email address
	public static final String attr_email = "cs.employee.email";
}
