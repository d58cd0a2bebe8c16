/*
 * Holds one wireless access point's record: a position and floor from the location map plus
 * configuration strings, each set and read through an accessor pair, with a bracketed
 * comma-separated dump in toString. The static getBuildingCode strips suffixes from an
 * access-point name to get the key used to look up its building.
 */
package campus;

public class AccessPoint {

    /**
     * Coordinates and floor stay 0 until set, so a point known only from configuration keeps them
     * at 0.
     */
    protected String _name;
    protected double _x;
    protected double _y;
    protected double _z;
    protected int _floor;

    public String _building;
    public String _antenna;
    public String _model;
    public String _info;
    public String _channel;
    public String _power;
    public String _ipaddress;
    public String _gateway;
    public String _macaddress;

    public void setName(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }

    public void setX(double x) {
        _x = x;
    }

    public double getX() {
        return _x;
    }

    public void setY(double y) {
        _y = y;
    }

    public double getY() {
        return _y;
    }

    public void setZ(double z) {
        _z = z;
    }

    public double getZ() {
        return _z;
    }

    public void setFloor(int floor) {
        _floor = floor;
    }

    public int getFloor() {
        return _floor;
    }

    public void setBuilding(String building) {
        _building = building;
    }

    public String getBuilding() {
        return _building;
    }

    public void setAntenna(String antenna) {
        _antenna = antenna;
    }

    public String getAntenna() {
        return _antenna;
    }

    public void setModel(String model) {
        _model = model;
    }

    public String getModel() {
        return _model;
    }

    public void setInfo(String info) {
        _info = info;
    }

    public String getInfo() {
        return _info;
    }

    public void setChannel(String channel) {
        _channel = channel;
    }

    public String getChannel() {
        return _channel;
    }

    public void setPower(String power) {
        _power = power;
    }

    public String getPower() {
        return _power;
    }

    public void setIpAddress(String ipaddress) {
        _ipaddress = ipaddress;
    }

    public String getIpAddress() {
        return _ipaddress;
    }

    public void setGateway(String gateway) {
        _gateway = gateway;
    }

    public String getGateway() {
        return _gateway;
    }

    public void setMacAddress(String macaddress) {
        _macaddress = macaddress;
    }

    public String getMacAddress() {
        return _macaddress;
    }

    /**
     * Null string fields print as the word null, and the doubles use Double.toString form, e.g.
     * 1.5.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("[name="+_name+",");
        sb.append("x="+Double.toString(_x)+",");
        sb.append("y="+Double.toString(_y)+",");
        sb.append("z="+Double.toString(_z)+",");
        sb.append("floor="+Integer.toString(_floor)+",");
        sb.append("building="+_building+",");
        sb.append("antenna="+_antenna+",");
        sb.append("model="+_model+",");
        sb.append("info="+_info+",");
        sb.append("channel="+_channel+",");
        sb.append("power="+_power+",");
        sb.append("ip="+_ipaddress+",");
        sb.append("gateway="+_gateway+",");
        sb.append("mac="+_macaddress+"]");
        return sb.toString();
    }

    /**
     * Removes every -wb, then every run of digits followed by -ap, then one trailing hyphen. For
     * baker11-ap the second step leaves baker; for abc-12-ap it leaves abc-, and the last step
     * gives abc. The digit run may be empty, so x-ap gives x. A null name throws
     * NullPointerException.
     */
    public static String getBuildingCode(String apname) {
        String ret = apname.replaceAll("-wb","");
        // replaceAll takes regular expressions, so editing these patterns changes what is matched,
        // not just literal text.
        ret = ret.replaceAll("[0-9]*-ap", "");
        if (ret.endsWith("-")) {
            ret = ret.substring(0,ret.length()-1);
        }
        return ret;
    }

}
