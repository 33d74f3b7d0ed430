package ru.fenteren.android;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher;

        static {
            ic_launcher = 2130968576;
        }

        private drawable() {}
    }

    public static final class style {
        public static int AppTheme;

        static {
            AppTheme = 2131296256;
        }

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules;

        static {
            data_extraction_rules = 2131427328;
        }

        private xml() {}
    }
}
