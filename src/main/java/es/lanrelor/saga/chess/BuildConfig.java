package es.lanrelor.saga.chess;

public final class BuildConfig {
    public static final boolean GAIA_API_ENABLED = true;

    public static final boolean GAIA_FAMILY_CODES = true;

    public static final String GAIA_API_URL = "https://backend.example/api";
}
