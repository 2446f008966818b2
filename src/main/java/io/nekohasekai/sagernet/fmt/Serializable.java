package io.nekohasekai.sagernet.fmt;

public abstract class Serializable {

    // Fills only the fields that are still unset (null) and keeps every value already set.
    public abstract void initializeDefaultValues();

}
