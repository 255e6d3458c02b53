package com.velnenor.moviecreator.lib;

public final class R {
    public static final class style {
        public static final int MovieCreatorActionBar = 2131492865;
        public static final int MovieCreatorTextViewStyle = 2131492866;
        public static final int MovieCreatorTheme = 2131492867;
        public static final int VideoEditoActionBar = 2131492874;
        public static final int VideoEditorActionBarColor = 2131492875;
        public static final int VideoEditorThemeNoActionBar = 2131492876;
    }

    public static final class string {
        public static final int time_format_for_duration_hhmmss = 2131165296;
        public static final int time_format_for_duration_mmss = 2131165297;
    }

    public static final class integer {
        public static final int arc_end_angle = 2131296256;
        public static final int arc_hit_angle_offset = 2131296258;
        public static final int arc_start_angle = 2131296257;
    }

    public static final class drawable {
        public static final int actionbar_button_background = 2130837504;
        public static final int cam_edit_play_icn = 2130837507;
        public static final int cam_edit_stop_icn = 2130837524;
        public static final int cam_editor_edit_icn = 2130837529;
        public static final int cam_editor_pause_focused = 2130837531;
        public static final int cam_editor_pause_pressed = 2130837532;
        public static final int cam_editor_play_focused = 2130837537;
        public static final int cam_editor_play_pause_1 = 2130837538;
        public static final int cam_editor_play_pause_10 = 2130837539;
        public static final int cam_editor_play_pause_11 = 2130837540;
        public static final int cam_editor_play_pause_12 = 2130837541;
        public static final int cam_editor_play_pause_13 = 2130837542;
        public static final int cam_editor_play_pause_14 = 2130837543;
        public static final int cam_editor_play_pause_15 = 2130837544;
        public static final int cam_editor_play_pause_16 = 2130837545;
        public static final int cam_editor_play_pause_17 = 2130837546;
        public static final int cam_editor_play_pause_18 = 2130837547;
        public static final int cam_editor_play_pause_19 = 2130837548;
        public static final int cam_editor_play_pause_2 = 2130837549;
        public static final int cam_editor_play_pause_3 = 2130837550;
        public static final int cam_editor_play_pause_4 = 2130837551;
        public static final int cam_editor_play_pause_5 = 2130837552;
        public static final int cam_editor_play_pause_6 = 2130837553;
        public static final int cam_editor_play_pause_7 = 2130837554;
        public static final int cam_editor_play_pause_8 = 2130837555;
        public static final int cam_editor_play_pause_9 = 2130837556;
        public static final int cam_editor_play_pressed = 2130837557;
        public static final int cam_editor_progress_bar_bg = 2130837558;
        public static final int cam_editor_progress_bar_indicator = 2130837559;
        public static final int cam_editor_seek_icn = 2130837561;
        public static final int cam_editor_seek_pressed_icn = 2130837562;
        public static final int seekbar_progress = 2130837607;
        public static final int selector_seek_point = 2130837609;
    }

    public static final class dimen {
        public static final int actionbar_button_focus_border_width = 2131230747;
        public static final int actionbar_button_side_padding = 2131230748;
        public static final int arcArea_width = 2131230749;
        public static final int arcSeekbar_circle_radius = 2131230735;
        public static final int arcSeekbar_hit_area_offset = 2131230750;
        public static final int arcTimebar_active_offset = 2131230751;
        public static final int arcTimebar_active_stroke_width = 2131230752;
        public static final int arcTimebar_circle_radius = 2131230736;
        public static final int arcTimebar_circle_radius_dot_offset = 2131230753;
        public static final int arcTimebar_hit_area_offset = 2131230754;
        public static final int arcTimebar_large_dot = 2131230755;
        public static final int arcTimebar_normal_circle_offset = 2131230737;
        public static final int arcTimebar_normal_stroke_width = 2131230756;
        public static final int arcTimebar_section_pointer_position = 2131230738;
        public static final int arcTimebar_slow_icon_right_position_offset = 2131230757;
        public static final int arcTimebar_slow_icon_top_bottom_boundary = 2131230758;
        public static final int arcTimebar_small_dot = 2131230759;
        public static final int background_height = 2131230720;
        public static final int background_height_photo_adjustment = 2131230760;
        public static final int background_marginBottom = 2131230740;
        public static final int background_marginRight = 2131230721;
        public static final int close_menu_layout_height = 2131230761;
        public static final int controller_background_margin_right_bottom = 2131230722;
        public static final int corners_radius = 2131230762;
        public static final int current_presentation_time_view_marginEnd = 2131230723;
        public static final int current_presentation_time_view_marginTop = 2131230741;
        public static final int expansion_touch_event_catch_area = 2131230763;
        public static final int film_roll_image_height = 2131230742;
        public static final int film_roll_image_width = 2131230743;
        public static final int island_menu_layout_outside_margin = 2131230764;
        public static final int menu_speed_elements_height = 2131230765;
        public static final int menu_speed_elements_marginTop = 2131230766;
        public static final int menu_top_border_margin = 2131230767;
        public static final int menu_top_border_width = 2131230768;
        public static final int menu_top_button_drawablePadding = 2131230769;
        public static final int menu_top_button_paddingTop = 2131230770;
        public static final int menu_top_button_width = 2131230771;
        public static final int menu_top_fontSize = 2131230772;
        public static final int menu_top_height = 2131230773;
        public static final int menu_top_marginTop = 2131230774;
        public static final int menu_trim_custom_side_padding = 2131230775;
        public static final int menu_trim_elements_height = 2131230776;
        public static final int menu_trim_elements_marginTop = 2131230777;
        public static final int mini_background_height = 2131230724;
        public static final int play_pause_button_height = 2131230725;
        public static final int play_pause_button_marginLeft = 2131230727;
        public static final int play_pause_button_width = 2131230728;
        public static final int screenshot_bg_padding = 2131230778;
        public static final int scroll_area_marginTop = 2131230779;
        public static final int seekbar_marginTop = 2131230744;
        public static final int seekbar_padding = 2131230780;
        public static final int seekbar_thumbOffset = 2131230781;
        public static final int seekbar_untouchable_bottom = 2131230782;
        public static final int seekbar_untouchable_top = 2131230783;
        public static final int selectionbar_divider_offset_inside = 2131230784;
        public static final int selectionbar_divider_offset_left = 2131230785;
        public static final int selectionbar_height = 2131230745;
        public static final int selectionbar_layout_marginTop = 2131230729;
        public static final int selectionbar_layout_width = 2131230786;
        public static final int selectionbar_outside_margin = 2131230730;
        public static final int selectionbar_speed_indicator_height = 2131230787;
        public static final int selectionbar_thumb_offset_bottom = 2131230788;
        public static final int selectionbar_thumb_offset_inside = 2131230789;
        public static final int selectionbar_thumb_offset_outside = 2131230790;
        public static final int selectionbar_thumb_offset_top = 2131230791;
        public static final int selectionbar_top = 2131230731;
        public static final int selectionbar_width = 2131230732;
        public static final int share_snackbar_height = 2131230792;
        public static final int share_snackbar_layout_height = 2131230793;
        public static final int share_snackbar_layout_margin_bottom = 2131230733;
        public static final int share_snackbar_layout_margin_right = 2131230794;
        public static final int share_snackbar_margin_right = 2131230795;
        public static final int share_snackbar_text_size = 2131230796;
        public static final int share_snackbar_txt_margin_left = 2131230797;
        public static final int slider_view_marginLeft = 2131230734;
        public static final int slider_view_marginTop = 2131230746;
        public static final int speed_element_layout_margin = 2131230798;
        public static final int speed_element_min_width = 2131230799;
        public static final int textview_shadow_radius = 2131230800;
        public static final int textview_shadow_size = 2131230801;
        public static final int trim_element_layout_margin = 2131230802;
        public static final int trim_element_min_width = 2131230803;
        public static final int trim_inout_time_divider_marginTop = 2131230804;
        public static final int trim_inout_time_layout_fixed_minWidth = 2131230739;
        public static final int trim_inout_time_layout_height = 2131230805;
        public static final int trim_inout_time_layout_marginTop = 2131230806;
        public static final int trim_inout_time_layout_outside_margin = 2131230807;
        public static final int trim_inout_time_marginInside = 2131230808;
        public static final int trim_inout_time_marginOutside = 2131230809;
        public static final int video_type_icon_height = 2131230810;
        public static final int video_type_icon_marginTop = 2131230811;
        public static final int video_type_icon_width = 2131230812;
        public static final int view_controller_background_marginTop = 2131230813;
    }

    public static final class color {
        public static final int action_bar_background_color = 2131427329;
        public static final int actionbar = 2131427330;
        public static final int actionbar_button_focus_border_color = 2131427331;
        public static final int actionbar_button_pressed = 2131427332;
        public static final int textview_shadow_color = 2131427357;
    }

}
