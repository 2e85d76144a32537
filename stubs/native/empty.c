/*
 * Stand-in for the face SDK's native libraries (libface_detect_rename, libnllvm1625036635): an empty
 * library that android-build.sh builds under both names, so that System.loadLibrary finds them. The
 * detection itself is done by the Java stand-in in stubs/java/com/pingan/reai/face.
 */
