package top.valsatia.mantoudiary;

public final class R {

    private R() {}

    public static final class color {

        private color() {}

        public static int brown = 2131034151;

        public static int cream = 2131034160;

        public static int peach = 2131034905;
    }

    public static final class drawable {

        private drawable() {}

        public static int ic_mantou = 2131165362;
    }

    public static final class mipmap {

        private mipmap() {}

        public static int ic_launcher = 2131558400;
    }

    public static final class string {

        private string() {}

        public static int app_name = 2131755036;

        public static int widget_today_desc = 2131755255;
    }

    public static final class style {

        private style() {}

        public static int Theme_Mantou = 2131821132;
    }

    public static final class xml {

        private xml() {}

        public static int today_widget_info = 2131951616;
    }
}
