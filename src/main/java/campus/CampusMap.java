/*
 * Loads the campus map files from one directory into two tables and finds the building an access
 * point belongs to. The constructor fills the building table from buildings.map, then the
 * access-point table from aplocate.map and apconfig.map. The two access-point files merge into one
 * AccessPoint per name, so either file can supply a point the other lacks. Lookup goes through
 * AccessPoint.getBuildingCode. An unreadable file or a bad number makes the constructor throw.
 */
package campus;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

public class CampusMap {

    public static final String APCONFIG = "apconfig.map";
    public static final String APLOCATE = "aplocate.map";
    public static final String BUILDINGS = "buildings.map";

    /**
     * Maps access-point name to AccessPoint; later lines for the same name update fields on the
     * same object.
     */
    protected Hashtable _accesspoints;
    /**
     * Maps building code to Building. A duplicate code keeps the later line, and a line with no
     * code, such as an empty one, is skipped.
     */
    protected Hashtable _buildings;
    protected String _mappath;

    /**
     * Reads buildings.map as code,category,name,street,city,state,zip,url, with ? for an absent
     * value. StringTokenizer skips empty tokens, so a blank field would shift every later field
     * one place left; ? keeps the positions.
     */
    private final void loadBuilding() throws Exception {
        BufferedReader in = new BufferedReader(new FileReader(_mappath+BUILDINGS));
        String line = null;

        while ((line=in.readLine())!=null) {
            Building building = new Building();

            StringTokenizer st = new StringTokenizer(line,",");
            if (st.hasMoreTokens()) building.setCode(convert(st.nextToken()));
            if (st.hasMoreTokens()) building.setCategory(convert(st.nextToken()));
            if (st.hasMoreTokens()) building.setName(convert(st.nextToken()));
            if (st.hasMoreTokens()) building.setStreet(convert(st.nextToken()));
            if (st.hasMoreTokens()) building.setCity(convert(st.nextToken()));
            if (st.hasMoreTokens()) building.setState(convert(st.nextToken()));
            if (st.hasMoreTokens()) building.setZipCode(convert(st.nextToken()));
            if (st.hasMoreTokens()) building.setUrl(convert(st.nextToken()));

            // Set country to be all US.
            building.setCountry("US");

            // Set Hanover as address for buildings without one
            if (building.getStreet()==null&& building.getCity()==null) {
                building.setCity("Hanover");
                building.setState("NH");
                building.setZipCode("03755");
                // A defaulted address is rated 90 and a given one 95. setZipCode with 03755
                // already set the city URL, so the following call stores the same value.
                building.setCertainty(90);
                building.setCityUrl("http://www.hanovernh.org/");
            } else building.setCertainty(95);

            if (building.getCode()==null) continue;
            _buildings.put(building.getCode(),building);
        }
        in.close();
    }

    private final void loadAccessPoints() throws Exception {
        BufferedReader in = new BufferedReader(new FileReader(_mappath+APLOCATE));
        String line = null;

        // aplocate.map -- name,x,y,z,floor
        while ((line=in.readLine())!=null) {
            // A line of fewer than five fields, such as an empty one, is skipped.
            String[] data = line.split(",");
            if (data.length<5) continue;

            String apname = data[0];
            AccessPoint ap = (AccessPoint) _accesspoints.get(apname);
            if (ap==null) {
                ap = new AccessPoint();
                ap.setName(apname);
            }

            ap.setX(Double.parseDouble(data[1]));
            ap.setY(Double.parseDouble(data[2]));
            ap.setZ(Double.parseDouble(data[3]));

            // Drops the first two characters of the floor field and parses the rest, so ab3 gives
            // floor 3; a shorter field or a non-numeric rest throws and aborts loading.
            ap.setFloor(Integer.parseInt(data[4].substring(2)));
            _accesspoints.put(apname,ap);
        }
        in.close();

        in = new BufferedReader(new FileReader(_mappath+APCONFIG));
        while ((line=in.readLine())!=null) {
            // apconfig.map
            // building,antenna,model,info,channel,power,apname,ipaddress,gateway,macaddress
            // A line of fewer than ten fields, such as an empty one, is skipped.
            if (line.split(",",-1).length<10) continue;
            // The split check guarantees at least nine commas, so each indexOf below finds one and
            // substring never gets -1. The tenth field takes the rest of the line, so any extra
            // commas end up in the MAC address.
            int start = 0, end = 0;

            end = line.indexOf(",",start);
            String building = line.substring(start,end);
            start = end+1;

            end = line.indexOf(",",start);
            String antenna = line.substring(start,end);
            start = end+1;

            end = line.indexOf(",",start);
            String model = line.substring(start,end);
            start = end+1;

            end = line.indexOf(",",start);
            String info = line.substring(start,end);
            start = end+1;

            end = line.indexOf(",",start);
            String channel = line.substring(start,end);
            start = end+1;

            end = line.indexOf(",",start);
            String power = line.substring(start,end);
            start = end+1;

            end = line.indexOf(",",start);
            String apname = line.substring(start,end);
            if (apname.equals("")) continue;
            start = end+1;

            end = line.indexOf(",",start);
            String ipaddress = line.substring(start,end);
            start = end+1;

            end = line.indexOf(",",start);
            String gateway = line.substring(start,end);
            start = end+1;

            String macaddress = line.substring(start);

            // Points from aplocate.map are already in the table, so this adds configuration to
            // them; a name missing there gets a new point with zero coordinates.
            AccessPoint ap = (AccessPoint) _accesspoints.get(apname);
            if (ap==null) {
                ap = new AccessPoint();
                ap.setName(apname);
            }

            ap.setBuilding(building);
            ap.setAntenna(antenna);
            ap.setModel(model);
            ap.setInfo(info);
            ap.setChannel(channel);
            ap.setPower(power);
            ap.setIpAddress(ipaddress);
            ap.setGateway(gateway);
            ap.setMacAddress(macaddress);
            _accesspoints.put(apname,ap);
        }
        in.close();
    }

    /**
     * Turns the placeholder ? into null so the field stays unset; any other token is kept as is.
     */
    private final String convert(String token) {
        // buildings.map -- use ? for null
        if (token.equals("?")) return null;
        return token;
    }

    /**
     * Returns null when the derived code has no entry in the building table; a null name throws.
     */
    public Building getBuildingByAp(String apname) {
        return (Building) _buildings.get(AccessPoint.getBuildingCode(apname));
    }

    /**
     * Prints one code,building line per point, in the table's unspecified order, pairing the code
     * derived from the name with the building from apconfig.map; points absent from apconfig.map
     * print null.
     */
    public void printAccessPoints() {
        Iterator itr = _accesspoints.values().iterator();
        while (itr.hasNext()) {
            AccessPoint ap = (AccessPoint) itr.next();
            String code = AccessPoint.getBuildingCode(ap.getName());
            System.out.println(code+","+ap.getBuilding());
        }
    }

    /**
     * Loads the maps from a fixed directory, then prints the building code for each name read from
     * standard input until end of input.
     */
    public static void main(String[] args) throws Exception {
        String apname = (args.length>0)?args[0]:"baker11-ap";
        CampusMap map = new CampusMap("/u/mapuser/work/solar/src/java/campus/");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line = null;
        while ((line=in.readLine())!=null) {
            System.out.println(AccessPoint.getBuildingCode(line));
        }
        in.close();
    }

    /**
     * The trailing slash lets the file names be appended directly; the tables must exist before
     * the loaders put into them.
     */
    public CampusMap(String path) throws Exception {
        _accesspoints = new Hashtable();
        _buildings = new Hashtable();
        _mappath = path;
        if (!_mappath.endsWith("/")) _mappath = _mappath + "/";
        loadBuilding();
        loadAccessPoints();
    }

}
