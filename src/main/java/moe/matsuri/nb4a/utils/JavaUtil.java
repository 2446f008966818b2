package moe.matsuri.nb4a.utils;

import com.google.gson.Gson;

public class JavaUtil {

    public static final Gson gson = new Gson();

}
