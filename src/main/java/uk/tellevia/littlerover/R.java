package uk.tellevia.littlerover;

/**
 * Android resource identifiers.
 */
public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_rover = 0x7F070072;

        private drawable() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7F0D0005;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7F0F0000;

        private xml() {
        }
    }
}
