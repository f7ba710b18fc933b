package com.hp.ov.cfa.util;

/**
 * A node of a layer 2 path, as the ET server describes it.
 */
public class PDL2Node
{
	private int		sequence		= 0;
	private String	nnmObjId		= "NA";
	private String	etObjId			= "NA";
	private String	parentObjId		= "NA";
	private String	osiLevel		= "NA";
	private String	name			= "NA";
	private String	description		= "NA";
	private String	ipAddress		= "NA";
	private String	interfaceName	= "NA";
	private int		isATM			= 0;
	private int		isFrameRelay	= 0;
	private int		boardNumber		= 0;
	private int		portNumber		= 0;
	private int		isOSPF			= 0;
	private int		isBGP			= 0;
	private int		isIPV6			= 0;
	private int		isHSRP			= 0;
	private int		isMPLS			= 0;

	public int getSequence() { return sequence; }
	public void setSequence(int seq) { sequence = seq; }

	public String getNNMObjId() { return nnmObjId; }
	public void setNNMObjId(String id) { nnmObjId = id; }

	public String getETObjId() { return etObjId; }
	public void setETObjId(String id) { etObjId = id; }

	public String getParentObjId() { return parentObjId; }
	public void setParentObjId(String id) { parentObjId = id; }

	public void setOsiLevel(String level) { osiLevel = level; }

	public String getName() { return name; }
	public void setName(String n) { name = n; }

	public String getDescription() { return description; }
	public void setDescription(String desc) { description = desc; }

	public String getIPAddress() { return ipAddress; }
	public void setIPAddress(String ip) { ipAddress = ip; }

	public String getInterfaceName() { return interfaceName; }
	public void setInterfaceName(String iface) { interfaceName = iface; }

	public int getATM() { return isATM; }
	public void setATM(String val) { isATM = Integer.parseInt(val); }

	public int getFRAMERELAY() { return isFrameRelay; }
	public void setFRAMERELAY(String val) { isFrameRelay = Integer.parseInt(val); }

	public int getBoardNumber() { return boardNumber; }
	public void setBoardNumber(String val) { boardNumber = Integer.parseInt(val); }

	public int getPortNumber() { return portNumber; }
	public void setPortNumber(String val) { portNumber = Integer.parseInt(val); }

	public int getOSPF() { return isOSPF; }
	public void setOSPF(String val) { isOSPF = Integer.parseInt(val); }

	public int getBGP() { return isBGP; }
	public void setBGP(String val) { isBGP = Integer.parseInt(val); }

	public void setIPV6(String val) { isIPV6 = Integer.parseInt(val); }

	public int getHSRP() { return isHSRP; }
	public void setHSRP(String val) { isHSRP = Integer.parseInt(val); }

	public int getMPLS() { return isMPLS; }
	public void setMPLS(String val) { isMPLS = Integer.parseInt(val); }
}
