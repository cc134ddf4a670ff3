/*
 * Plain holder for one config file: request id, date as number and as text, and contents.
 */
package configfiles;

/**
 * One configuration file that the server keeps for the device type.
 */
public class ConfigFile {
    public int requestId;
    public long configDate;
    public String configDateString;
    public String fileData;
}
