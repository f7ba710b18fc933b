/*
 * Holds the data for one hop of a path: its hop number, DNS name, inbound and outbound IP, object
 * ids, a description and protocol flags, most copied from PDL2Node objects. It also holds an
 * optional list of layer-2 nodes and a list of response times. Times are appended through
 * addHopTime. On the first request, min, max and average are computed once and then cached. Most
 * setters return the value just stored.
 */
package com.hp.ov.pd.central;

import com.hp.ov.cfa.util.PDL2Node;

import java.util.ArrayList;
import java.util.Vector;

public class PDTraceHop
{
  /**
   * Stays null until the first addL2Node call, so getL2Nodes returns null when no node was added.
   */
  private Vector l2Nodes = null;
  
  private boolean badHop = false;
  
  private int hopNumber = 0;
  /**
   * String fields start as "NA" and keep that text until a setter or an addETInfo call replaces
   * it.
   */
  private String dns = "NA";
  private String ipIn = "NA";
  private String ipOut = "NA";
  
  private boolean statsDone = false;
  /**
   * These stay -1 when CalcStats finds no times. statsDone makes the computation run at most once.
   */
  private double min = -1;
  private double max = -1;
  private double avg = -1;
  
  /**
   * Created only inside addHopTime, so a non-null list always holds at least one element. A null
   * list is what allHopsTimedOut reports as true.
   */
  private ArrayList hopTimes = null;
  
  private String parentObjId = "NA";
  private String etObjId = "NA";
  private String nnmObjId = "NA";
  private String outEtObjId = "NA";
  private String outNnmObjId = "NA";
  private String description = "NA";
  
  /**
   * Plain int values copied unchanged from the PDL2Node by addETInfo.
   */
  private int isOSPF = 0;
  private int isBGP = 0;
  private int isHSRP = 0;
  private int isMPLS = 0;
  
  public void addL2Node(PDL2Node l2in)
  { if(l2Nodes == null) l2Nodes = new Vector(1);
    l2Nodes.add(l2in);
  }
  
  public Vector getL2Nodes()
  { return l2Nodes;
  }
  
  /**
   * Fills the inbound identity fields but leaves ipIn untouched. The outbound side is filled
   * separately by addETInfoOut.
   */
  public void addETInfo(PDL2Node n)
  { this.etObjId = n.getETObjId();
    this.nnmObjId = n.getNNMObjId();
    this.parentObjId = n.getParentObjId();
    this.description = n.getDescription();
    this.isOSPF  = n.getOSPF();
    this.isBGP  = n.getBGP();
    this.isHSRP = n.getHSRP();
    this.isMPLS = n.getMPLS();
  }
  
  public void addETInfoOut(PDL2Node n)
  { this.ipOut = n.getIPAddress();
    this.outEtObjId = n.getETObjId();
    this.outNnmObjId = n.getNNMObjId();
  }
  
  public int getHopNumber()
  { return hopNumber; }
  public int setHopNumber(int num) {hopNumber = num; return hopNumber; }
  
  public String getDns() {return dns;}
  public String setDns(String dns)
  { this.dns = dns;
    return dns;
  }
  
  public String getIpIn()
  { return ipIn; }
  public String setIpIn(String ipIn)
  { this.ipIn = ipIn;
    return ipIn;
  }
  public String getIpOut()
  { return ipOut;}
  public String setIpOut(String ipOut)
  { this.ipOut = ipOut;
    return ipOut;
  }
  
  public boolean allHopsTimedOut()
  { if(hopTimes == null)
        {return true;}
  else
        {return false;}
  }
  
  public double getFirstHopTime()
  { if(hopTimes == null) return -1;
    // Returns the earliest time added, because the list keeps insertion order.
    return ((Double) hopTimes.get(0)).doubleValue();
  }
  
  public ArrayList getHopTimes()
  { return hopTimes; }
  
  public void addHopTime(double hopTime)
  { if(hopTimes == null) hopTimes = new ArrayList();
    Double dbl = new Double(hopTime);
    hopTimes.add(dbl);
  }
  
  public void addHopTime(Double dbl)
  { if(hopTimes == null) hopTimes = new ArrayList();
    hopTimes.add(dbl);
  }
  
  //computes min, max and average of the hop times once
  private void CalcStats()
  { if(hopTimes == null) return;
    // The flag is set before the loop. Times added after the first getMin, getMax or getAvg call
    // therefore never change the cached results.
    if(statsDone == true) return;
    statsDone = true;
    double sum = 0;
    for(int i=0; i < hopTimes.size(); i++)
    { double hTime = ((Double) this.hopTimes.get(i)).doubleValue();
      // The first element seeds min, max and sum. For example, times 3.0, 1.0 and 5.0 give min
      // 1.0, max 5.0, sum 9.0 and avg 3.0.
      if(i==0)
      { min = hTime;
        max = hTime;
        sum = hTime;
      }
      else
      { if(hTime < min) {min = hTime;}
        if(hTime > max) {max = hTime;}
        sum = sum + hTime;
      }
    }
    // The size is at least one here because the list exists only after an add, so this never
    // divides by zero.
    avg = sum / hopTimes.size();
  }
  
  public double getMin()
  { CalcStats(); return min; }
  
  public double getMax()
  { CalcStats(); return max; }
  
  public double getAvg()
  { CalcStats(); return avg; }
  
  public String getParentObjId()
  { return parentObjId; }
  
  public String setParentObjId(String str)
  { this.parentObjId = str; return this.parentObjId; }
  
  public String getEtObjId()
  { return this.etObjId ;}
  public String setEtObjId(String etObjId)
  { this.etObjId = etObjId; return this.etObjId; }
  
  public String getNnmObjId()
  { return this.nnmObjId; }
  public String setNnmObjId(String nnmObjId)
  { this.nnmObjId = nnmObjId; return this.nnmObjId; }
  
  public String getOutEtObjId()
  { return this.outEtObjId; }
  public String setOutEtObjId(String etObjId)
  { this.outEtObjId = etObjId; return this.outEtObjId; }
  
  public String getOutNnmObjId()
  { return this.outNnmObjId; }
  public String setOutNnmObjId(String nnmObjId)
  { this.outNnmObjId = nnmObjId; return this.outNnmObjId; }
  
  public String getDescription()
  { return this.description; }
  public String setDescription(String desc)
  { this.description = desc; return this.description; }
  
  public int getOSPF()
  { return this.isOSPF; }
  public int setOSPF(int aOSPF)
  { this.isOSPF = aOSPF; return this.isOSPF; }
  
  public int getBGP()
  { return this.isBGP; }
  public int setBGP(int aBGP)
  { this.isBGP = aBGP; return this.isBGP; }
  
  public int getHSRP()
  { return this.isHSRP; }
  public int setHSRP(int aHSRP)
  { this.isHSRP = aHSRP; return this.isHSRP; }
  
  public int getMPLS()
  { return this.isMPLS; }
  public int setMPLS(int aMPLS)
  { this.isMPLS = aMPLS; return this.isMPLS; }
  
  public boolean getBadHop()
  { return this.badHop; }
  //returns the previous value
  public boolean setBadHop(boolean abad)
  { boolean ret = badHop; this.badHop = abad; return  ret;}
}
