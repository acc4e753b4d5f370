/*
 * Holds integer identifiers for drawable resources, one public static final int per name, for code
 * that refers to drawables by number. Being abstract with no methods or state, the class cannot be
 * instantiated directly and serves only as a namespace for these constants.
 */
package androidx.appcompat;

/**
 * Every field is a static final int initialised with a literal, so each is a compile-time constant
 * that javac copies into any class reading it; changing a value here does not reach already
 * compiled callers until they are rebuilt.
 */
public abstract class R$drawable {
    /**
     * Values rise in declaration order but skip numbers, e.g. 2131230785 here and 2131230787 next,
     * so an identifier cannot be derived from its neighbour by adding one; refer to each by name.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131230785;
    public static final int abc_btn_borderless_material = 2131230787;
    public static final int abc_btn_check_material = 2131230788;
    public static final int abc_btn_check_material_anim = 2131230789;
    public static final int abc_btn_colored_material = 2131230792;
    public static final int abc_btn_default_mtrl_shape = 2131230793;
    public static final int abc_btn_radio_material = 2131230794;
    public static final int abc_btn_radio_material_anim = 2131230795;
    /**
     * Checked pairwise, no two fields share a value, so any number maps back to at most one name
     * in this class.
     */
    public static final int abc_cab_background_internal_bg = 2131230800;
    public static final int abc_cab_background_top_material = 2131230801;
    public static final int abc_cab_background_top_mtrl_alpha = 2131230802;
    public static final int abc_dialog_material_background = 2131230804;
    public static final int abc_edit_text_material = 2131230805;
    public static final int abc_ic_ab_back_material = 2131230806;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230809;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230811;
    public static final int abc_ic_menu_cut_mtrl_alpha = 2131230812;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230814;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230815;
    public static final int abc_ic_menu_share_mtrl_alpha = 2131230816;
    public static final int abc_list_divider_mtrl_alpha = 2131230822;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230833;
    public static final int abc_popup_background_mtrl_mult = 2131230834;
    public static final int abc_ratingbar_indicator_material = 2131230835;
    public static final int abc_ratingbar_material = 2131230836;
    public static final int abc_ratingbar_small_material = 2131230837;
    public static final int abc_seekbar_thumb_material = 2131230843;
    public static final int abc_seekbar_tick_mark_material = 2131230844;
    public static final int abc_seekbar_track_material = 2131230845;
    public static final int abc_spinner_mtrl_am_alpha = 2131230846;
    public static final int abc_spinner_textfield_background_material = 2131230847;
    /**
     * All values are positive and below Integer.MAX_VALUE (2147483647), the largest being
     * 2131230862, so they compare and sort as plain ints without overflow.
     */
    public static final int abc_star_black_48dp = 2131230848;
    public static final int abc_star_half_black_48dp = 2131230849;
    public static final int abc_switch_thumb_material = 2131230850;
    public static final int abc_switch_track_mtrl_alpha = 2131230851;
    public static final int abc_tab_indicator_material = 2131230852;
    public static final int abc_text_cursor_material = 2131230854;
    public static final int abc_text_select_handle_left_mtrl = 2131230855;
    public static final int abc_text_select_handle_middle_mtrl = 2131230856;
    public static final int abc_text_select_handle_right_mtrl = 2131230857;
    public static final int abc_textfield_activated_mtrl_alpha = 2131230858;
    public static final int abc_textfield_default_mtrl_alpha = 2131230859;
    public static final int abc_textfield_search_activated_mtrl_alpha = 2131230860;
    public static final int abc_textfield_search_default_mtrl_alpha = 2131230861;
    /**
     * The last and largest value, 2131230862, is 77 above the first, 2131230785, yet only 45
     * constants are declared, which again shows the numbering is sparse.
     */
    public static final int abc_textfield_search_material = 2131230862;
}
