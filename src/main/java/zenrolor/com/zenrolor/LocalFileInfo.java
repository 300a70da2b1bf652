package zenrolor.com.zenrolor;

/**
 * One file of the storage box: its name, size text, path and delete mark.
 */
public class LocalFileInfo {
    String name = "";
    String size = "";
    String path = "";
    boolean del = false;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isDel() {
        return del;
    }

    public void setDel(boolean del) {
        this.del = del;
    }
}
