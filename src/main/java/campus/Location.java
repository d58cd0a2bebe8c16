/*
 * Holds a postal address with a certainty percentage, and converts it to and from a six-field
 * comma-separated log line and to a readable string showing certainty as a fraction.
 */
package campus;

public class Location {

    protected String _street;
    protected String _city;
    protected String _cityurl;
    protected String _state;
    protected String _country;
    protected String _zipcode;
    protected int _certainty;

    public Location() { }

    public Location(String street, String city, String state,
                    String country, String zipcode, int certainty) {
        _street = street;
        _city = city;
        _state = state;
        _country = country;
        _zipcode = zipcode;
        _certainty = certainty;
    }

    public void setStreet(String street) {
        _street = street;
    }

    public String getStreet() {
        return _street;
    }

    public void setCity(String city) {
        _city = city;
    }

    public String getCity() {
        return _city;
    }

    public void setCityUrl(String cityurl) {
        _cityurl = cityurl;
    }

    public String getCityUrl() {
        return _cityurl;
    }

    /**
     * Falls back to the plain city, which may be null, when no city URL is set.
     */
    public String getCityHtml() {
        if (_cityurl==null) return _city;
        else return "<a href=\""+_cityurl+
            "\"><font color=#ffffff>"+_city+"</font></a>";
    }

    public void setState(String state) {
        _state = state;
    }

    public String getState() {
        return _state;
    }

    public void setCountry(String country) {
        _country = country;
    }

    public String getCountry() {
        return _country;
    }

    /**
     * The zip 03755 also sets the Hanover city URL; any other zip leaves the URL as it was,
     * including one set earlier for 03755.
     */
    public void setZipCode(String zipcode) {
        _zipcode = zipcode;
        if ("03755".equals(_zipcode)) _cityurl = "http://www.hanovernh.org/";
    }

    public String getZipCode() {
        return _zipcode;
    }

    public void setCertainty(int certainty) {
        _certainty = certainty;
    }

    public int getCertainty() {
        return _certainty;
    }

    /**
     * Writes street,city,state,country,zip,certainty with nulls as empty fields and certainty 0 as
     * empty, e.g. ,Hanover,NH,US,03755,90 for a building with no street.
     */
    public String toLogString() {
        String ret = "";
        ret = ret + ((_street!=null)?_street+",":",");
        ret = ret + ((_city!=null)?_city+",":",");
        ret = ret + ((_state!=null)?_state+",":",");
        ret = ret + ((_country!=null)?_country+",":",");
        ret = ret + ((_zipcode!=null)?_zipcode+",":",");
        ret = ret + ((_certainty!=0)?Integer.toString(_certainty):"");
        return ret;
    }

    public static Location parseLogString(String line) {
        // The limit -1 keeps trailing empty fields, such as an empty certainty. Commas inside a
        // value break the parse.
        String[] info = line.split(",",-1);
        // A line with fewer than six fields throws ArrayIndexOutOfBoundsException and a
        // non-numeric certainty throws NumberFormatException; a zip of 03755 restores the city URL
        // through setZipCode.
        Location loc = new Location();
        if (info[0].length()>0) loc.setStreet(info[0]);
        if (info[1].length()>0) loc.setCity(info[1]);
        if (info[2].length()>0) loc.setState(info[2]);
        if (info[3].length()>0) loc.setCountry(info[3]);
        if (info[4].length()>0) loc.setZipCode(info[4]);
        if (info[5].length()>0) loc.setCertainty(Integer.parseInt(info[5]));
        return loc;
    }

    public String toString() {
        String street = (_street==null)?"":_street;
        String city = (_city==null)?"":_city;
        String state = (_state==null)?"":_state;
        String country = (_country==null)?"":_country;
        String zipcode = (_zipcode==null)?"":_zipcode;
        // An unset certainty of 0 is shown as 50, so it prints 0.5, while 95 prints 0.95. Null
        // parts print as empty, leaving extra spaces.
        int certainty = (_certainty==0)?50:_certainty;
        return street+" "+city+" "+state+" "+country+" "+zipcode+" (Certainty: "+Double.toString(certainty/100.)+")";
    }
}
