package io.nekohasekai.sagernet.fmt;

public abstract class AbstractBean extends Serializable {

    public String serverAddress;
    public Integer serverPort;
    public String name;

    public String displayName() {
        return name == null || name.isEmpty() ? serverAddress + ":" + serverPort : name;
    }

    @Override
    public void initializeDefaultValues() {
        if (serverAddress == null) serverAddress = "127.0.0.1";
        if (serverPort == null) serverPort = 443;
        if (name == null) name = "";
    }

}
