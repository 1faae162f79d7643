/*
 * Holds 221 distinct int identifiers whose values run consecutively from 2131230720 to 2131230940,
 * one per name in the order listed. The names are sorted by character code, which puts capitals
 * first and places an underscore after capital letters but before small ones. Keeping that order
 * and an unbroken run means a name inserted in the middle shifts every later value by one. Each
 * field is a static final int with a constant initializer, so the Java compiler copies the value
 * into each class that reads it, and a changed value reaches such a class only when that class is
 * recompiled.
 */
package app.navigator;

public final class ResourceIds {

    /**
     * The six all-capital names come first because capitals have the lowest character codes; ALT
     * holds the lowest value in the class.
     */
    public static final int ALT = 2131230720;

    public static final int CTRL = 2131230721;

    public static final int FUNCTION = 2131230722;

    public static final int META = 2131230723;

    public static final int SHIFT = 2131230724;

    public static final int SYM = 2131230725;

    /**
     * The action_ names form one run from action0 at 2131230726 to action_text at 2131230743;
     * action0 leads because a digit sorts before the underscore.
     */
    public static final int action0 = 2131230726;

    public static final int action_bar = 2131230727;

    public static final int action_bar_activity_content = 2131230728;

    public static final int action_bar_container = 2131230729;

    public static final int action_bar_root = 2131230730;

    public static final int action_bar_spinner = 2131230731;

    public static final int action_bar_subtitle = 2131230732;

    public static final int action_bar_title = 2131230733;

    public static final int action_container = 2131230734;

    public static final int action_context_bar = 2131230735;

    public static final int action_divider = 2131230736;

    public static final int action_image = 2131230737;

    public static final int action_menu_divider = 2131230738;

    public static final int action_menu_presenter = 2131230739;

    public static final int action_mode_bar = 2131230740;

    public static final int action_mode_bar_stub = 2131230741;

    public static final int action_mode_close_button = 2131230742;

    public static final int action_text = 2131230743;

    /**
     * actions follows action_text because a small letter sorts after the underscore.
     */
    public static final int actions = 2131230744;

    public static final int activity_chooser_view_content = 2131230745;

    public static final int add = 2131230746;

    public static final int alertTitle = 2131230747;

    public static final int all = 2131230748;

    public static final int always = 2131230749;

    public static final int async = 2131230750;

    public static final int barrier = 2131230751;

    public static final int beginning = 2131230752;

    public static final int blocking = 2131230753;

    public static final int bottom = 2131230754;

    public static final int bottomUp = 2131230755;

    public static final int btn_next = 2131230756;

    public static final int buttonPanel = 2131230757;

    public static final int cancel_action = 2131230758;

    public static final int center = 2131230759;

    public static final int center_horizontal = 2131230760;

    public static final int center_vertical = 2131230761;

    public static final int chains = 2131230762;

    public static final int changeStartPageBtn = 2131230763;

    public static final int checkbox = 2131230764;

    public static final int childWebViewContainer = 2131230765;

    public static final int chronometer = 2131230766;

    public static final int clip_horizontal = 2131230767;

    public static final int clip_vertical = 2131230768;

    public static final int closeToolBtn = 2131230769;

    public static final int closeWindowToolBtn = 2131230770;

    public static final int collapseActionView = 2131230771;

    public static final int content = 2131230772;

    public static final int contentContainer = 2131230773;

    public static final int contentPanel = 2131230774;

    public static final int custom = 2131230775;

    public static final int customPanel = 2131230776;

    public static final int decor_content_parent = 2131230777;

    public static final int default_activity_button = 2131230778;

    public static final int dimensions = 2131230779;

    public static final int direct = 2131230780;

    public static final int disableHome = 2131230781;

    public static final int edit_query = 2131230782;

    public static final int end = 2131230783;

    public static final int end_padder = 2131230784;

    /**
     * The exo_ names are one unbroken run of 23 values, 2131230785 through 2131230807.
     */
    public static final int exo_ad_overlay = 2131230785;

    public static final int exo_artwork = 2131230786;

    public static final int exo_buffering = 2131230787;

    public static final int exo_content_frame = 2131230788;

    public static final int exo_controller = 2131230789;

    public static final int exo_controller_placeholder = 2131230790;

    public static final int exo_duration = 2131230791;

    public static final int exo_error_message = 2131230792;

    public static final int exo_ffwd = 2131230793;

    public static final int exo_next = 2131230794;

    public static final int exo_overlay = 2131230795;

    public static final int exo_pause = 2131230796;

    public static final int exo_play = 2131230797;

    public static final int exo_position = 2131230798;

    public static final int exo_prev = 2131230799;

    public static final int exo_progress = 2131230800;

    public static final int exo_repeat_toggle = 2131230801;

    public static final int exo_rew = 2131230802;

    public static final int exo_shuffle = 2131230803;

    public static final int exo_shutter = 2131230804;

    public static final int exo_subtitles = 2131230805;

    public static final int exo_track_selection_view = 2131230806;

    public static final int exo_vr = 2131230807;

    public static final int expand_activities_button = 2131230808;

    public static final int expanded_menu = 2131230809;

    public static final int fill = 2131230810;

    public static final int fill_horizontal = 2131230811;

    public static final int fill_vertical = 2131230812;

    public static final int fit = 2131230813;

    public static final int fit_aspect = 2131230814;

    public static final int fixed_height = 2131230815;

    public static final int fixed_width = 2131230816;

    public static final int forever = 2131230817;

    public static final int fragment_container = 2131230818;

    public static final int glide_custom_view_target_tag = 2131230819;

    public static final int goBackBtn = 2131230820;

    public static final int goForwardBtn = 2131230821;

    public static final int gone = 2131230822;

    public static final int group_divider = 2131230823;

    public static final int groups = 2131230824;

    public static final int home = 2131230825;

    public static final int homeAsUp = 2131230826;

    public static final int icon = 2131230827;

    public static final int icon_group = 2131230828;

    public static final int ifRoom = 2131230829;

    public static final int image = 2131230830;

    public static final int imageView = 2131230831;

    public static final int info = 2131230832;

    public static final int invisible = 2131230833;

    public static final int italic = 2131230834;

    public static final int left = 2131230835;

    public static final int leftToRight = 2131230836;

    public static final int line1 = 2131230837;

    public static final int line3 = 2131230838;

    /**
     * listMode sits before list_item because a capital M has a lower code than the underscore.
     */
    public static final int listMode = 2131230839;

    public static final int list_item = 2131230840;

    public static final int main_layout = 2131230841;

    public static final int media_actions = 2131230842;

    public static final int message = 2131230843;

    public static final int middle = 2131230844;

    public static final int multiply = 2131230845;

    public static final int never = 2131230846;

    public static final int none = 2131230847;

    public static final int normal = 2131230848;

    public static final int notification_background = 2131230849;

    public static final int notification_main_column = 2131230850;

    public static final int notification_main_column_container = 2131230851;

    public static final int one = 2131230852;

    public static final int openBtn = 2131230853;

    /**
     * The four openToolbarBtn names differ only in their two-letter suffix and take the
     * consecutive values 2131230854 to 2131230857.
     */
    public static final int openToolbarBtnLB = 2131230854;

    public static final int openToolbarBtnLT = 2131230855;

    public static final int openToolbarBtnRB = 2131230856;

    public static final int openToolbarBtnRT = 2131230857;

    public static final int packed = 2131230858;

    public static final int parent = 2131230859;

    public static final int parentPanel = 2131230860;

    public static final int percent = 2131230861;

    public static final int progress_circular = 2131230862;

    public static final int progress_horizontal = 2131230863;

    public static final int radio = 2131230864;

    public static final int reloadBtn = 2131230865;

    /**
     * right, rightToLeft, right_icon and right_side follow the same rule, with the capital T
     * before the underscore.
     */
    public static final int right = 2131230866;

    public static final int rightToLeft = 2131230867;

    public static final int right_icon = 2131230868;

    public static final int right_side = 2131230869;

    public static final int screen = 2131230870;

    public static final int scrollIndicatorDown = 2131230871;

    public static final int scrollIndicatorUp = 2131230872;

    public static final int scrollView = 2131230873;

    /**
     * The ten search_ names run from 2131230874 to 2131230883.
     */
    public static final int search_badge = 2131230874;

    public static final int search_bar = 2131230875;

    public static final int search_button = 2131230876;

    public static final int search_close_btn = 2131230877;

    public static final int search_edit_frame = 2131230878;

    public static final int search_go_btn = 2131230879;

    public static final int search_mag_icon = 2131230880;

    public static final int search_plate = 2131230881;

    public static final int search_src_text = 2131230882;

    public static final int search_voice_btn = 2131230883;

    public static final int select_dialog_listview = 2131230884;

    public static final int shortcut = 2131230885;

    public static final int showCustom = 2131230886;

    public static final int showHome = 2131230887;

    public static final int showTitle = 2131230888;

    public static final int spacer = 2131230889;

    public static final int speakingCountDownWebViewContainer = 2131230890;

    public static final int speakingWebViewContainer = 2131230891;

    public static final int spherical_view = 2131230892;

    public static final int spinner_country = 2131230893;

    public static final int split_action_bar = 2131230894;

    public static final int spread = 2131230895;

    public static final int spread_inside = 2131230896;

    public static final int src_atop = 2131230897;

    public static final int src_in = 2131230898;

    public static final int src_over = 2131230899;

    public static final int standard = 2131230900;

    public static final int start = 2131230901;

    public static final int status_bar_latest_event_content = 2131230902;

    public static final int submenuarrow = 2131230903;

    public static final int submit_area = 2131230904;

    public static final int surface_view = 2131230905;

    public static final int tabMode = 2131230906;

    /**
     * The tag_ names hold 2131230907 to 2131230909; tabMode precedes them because b sorts before
     * g.
     */
    public static final int tag_transition_group = 2131230907;

    public static final int tag_unhandled_key_event_manager = 2131230908;

    public static final int tag_unhandled_key_listeners = 2131230909;

    public static final int testBtn = 2131230910;

    /**
     * text, text2 and the textSpacer names come before texture_view because the digit and the
     * capital S sort below the small u.
     */
    public static final int text = 2131230911;

    public static final int text2 = 2131230912;

    public static final int textSpacerNoButtons = 2131230913;

    public static final int textSpacerNoTitle = 2131230914;

    public static final int texture_view = 2131230915;

    public static final int time = 2131230916;

    public static final int title = 2131230917;

    public static final int titleDividerNoCustom = 2131230918;

    public static final int title_template = 2131230919;

    public static final int toolbarView = 2131230920;

    public static final int top = 2131230921;

    public static final int topDown = 2131230922;

    public static final int topPanel = 2131230923;

    public static final int uniform = 2131230924;

    public static final int up = 2131230925;

    public static final int update_btn = 2131230926;

    public static final int urlField = 2131230927;

    public static final int useLogo = 2131230928;

    public static final int userGoBackBtn = 2131230929;

    /**
     * The warning_ names run from 2131230930 to 2131230933: three comment entries, then
     * warning_popup.
     */
    public static final int warning_comment_1 = 2131230930;

    public static final int warning_comment_2 = 2131230931;

    public static final int warning_comment_3 = 2131230932;

    public static final int warning_popup = 2131230933;

    public static final int webStateContainer = 2131230934;

    public static final int webViewContainer = 2131230935;

    public static final int when_playing = 2131230936;

    public static final int withText = 2131230937;

    public static final int wrap = 2131230938;

    public static final int wrap_content = 2131230939;

    /**
     * zoom holds the highest value, 220 above ALT, so the class has 221 constants.
     */
    public static final int zoom = 2131230940;
}
