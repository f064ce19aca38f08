package id.lorvevan.inbody;

/**
 * Auto-generated resource references.
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_flag_id = 2131165298;
        public static int ic_launcher_background = 2131165299;
        public static int ic_launcher_foreground = 2131165300;
        public static int inbody_icon = 2131165301;
        public static int inbody_instruction = 2131165302;
        public static int lorvevan_logo = 2131165316;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131558428;
    }

    public static final class style {
        private style() {}
        public static int Theme_LorveVanInBody = 2131624207;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131755008;
    }
}
