/*
 * Gives the data binding runtime its one constant and maps no layouts to binding classes.
 */
package android.databinding;

/**
 * The app's binder mapper, which data binding generates per app. ViewDataBinding reads only
 * TARGET_MIN_SDK from it (the app's minSdkVersion); this app binds by hand, so nothing else.
 */
class DataBinderMapper {
    static final int TARGET_MIN_SDK = 16;
}
