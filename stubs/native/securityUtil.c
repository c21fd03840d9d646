/* Stand-in for the native library "securityUtil" (the white-box crypto library of the
 * com.sds.common.util.SecurityUtil SDK). Application loads it in a static block; the
 * encryption itself is done in Java by stubs/sdk/java/com/sds/common/util/SecurityUtil.java. */
int securityUtilLoaded(void) { return 1; }
