    /**
     * Maps a numeric id to a fixed menu label by direct indexing, so an id outside 0 to 7 throws
     * ArrayIndexOutOfBoundsException.
     */
    public final class Strings
    {
        private static final String[] labels = new String[]
        {
            /* 0*/      "Continue",     "New Game",     "Exit",
            /* 3*/      "Sound",              "On",             "Off",
            /* 6*/      "Resume",          "Exit"
        };

        public static final String get( int id )
        {
            return labels[id];
        }
    }
