/*
 * Extends Location with a building code, category, name and optional web page; getNameHtml wraps
 * the name in a link when a page is set.
 */
package campus;

public class Building extends Location {

    protected String _code;
    protected String _name;
    protected String _category;

    protected String _url;

    public Building() { }

    public void setName(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }

    /**
     * Returns the bare name, which may be null, when no URL is set; otherwise an anchor whose text
     * is white.
     */
    public String getNameHtml() {
        if (_url==null) return _name;
        else return "<a href=\""+_url+
            "\"><font color=#ffffff>"+_name+"</font></a>";
    }

    public void setCode(String code) {
        _code = code;
    }

    public String getCode() {
        return _code;
    }

    public void setCategory(String category) {
        _category = category;
    }

    public String getCategory() {
        return _category;
    }

    public void setUrl(String url) {
        _url = url;
    }

    public String getUrl() {
        return _url;
    }
}
