/*
 * Holds a machine id, a system name and an Active flag.
 */
package m_com.com.fusilorders.Model;

public class RegInfoData {
    public String MachineId="";
    public String SystemName="";
    public int Active=0;
}
