package es.lanrelor.saga.chess;

public final class BuildConfig {
    public static final boolean GAIA_API_ENABLED = false;

    public static final boolean GAIA_FAMILY_CODES = false;

    public static final String GAIA_API_URL = "https://backend.example/api";
}
