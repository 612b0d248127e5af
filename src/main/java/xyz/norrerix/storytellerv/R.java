package xyz.norrerix.storytellerv;

public final class R {
    private R() {
    }

    public static final class color {
        public static int stv_bg = 0x7f06005a;
        public static int stv_surface = 0x7f06005f;
        public static int stv_surface_elevated = 0x7f060060;
        public static int stv_text = 0x7f060061;
        public static int stv_muted = 0x7f06005e;
        public static int stv_accent = 0x7f060058;
        public static int stv_accent_2 = 0x7f060059;
        public static int stv_line = 0x7f06005d;
        public static int stv_input = 0x7f06005c;
        public static int stv_button_text = 0x7f06005b;
        public static int stv_warning = 0x7f060063;
        public static int stv_transparent = 0x7f060062;

        private color() {
        }
    }

    public static final class drawable {
        public static int answer_correct = 0x7f08004f;
        public static int answer_correct_transparent = 0x7f080050;
        public static int answer_incorrect = 0x7f080051;
        public static int answer_incorrect_transparent = 0x7f080052;
        public static int button_primary = 0x7f08005d;
        public static int frame_damaged_screen = 0x7f0800b0;
        public static int frame_fog = 0x7f0800b1;
        public static int frame_ornate_fantasy = 0x7f0800b2;
        public static int frame_polaroid = 0x7f0800b3;
        public static int frame_wooden_painting = 0x7f0800b4;
        public static int ic_launcher_foreground = 0x7f0800bb;
        public static int ic_media_muted = 0x7f0800bc;
        public static int ic_media_pause = 0x7f0800bd;
        public static int ic_media_play = 0x7f0800be;
        public static int ic_media_stop = 0x7f0800bf;
        public static int ic_media_volume = 0x7f0800c0;
        public static int input = 0x7f0800c5;
        public static int map_current_position = 0x7f0800c6;
        public static int map_story_target = 0x7f0800c7;
        public static int panel = 0x7f0800df;
        public static int photo_overlay_apocalypse_grime = 0x7f0800e1;
        public static int photo_overlay_dreamlight = 0x7f0800e2;
        public static int photo_overlay_frost = 0x7f0800e3;
        public static int photo_overlay_spectral_fog = 0x7f0800e4;
        public static int storyteller_launcher = 0x7f0800e9;
        public static int tutorial_theme = 0x7f0800ed;
        public static int tutorial_watchtower = 0x7f0800ee;

        private drawable() {
        }
    }

    public static final class font {
        public static int lora_variable = 0x7f090000;

        private font() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int tutorial_ruins = 0x7f100000;
        public static int tutorial_watchtower = 0x7f100001;

        private raw() {
        }
    }

    public static final class style {
        public static int Theme_StorytellerV = 0x7f12012a;
        public static int Theme_StorytellerV_Base = 0x7f12012b;

        private style() {
        }
    }

    public static final class xml {
        public static int story_photo_paths = 0x7f140000;

        private xml() {
        }
    }
}
