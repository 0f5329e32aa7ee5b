// Stand-in for the gnustl_shared native library (the C++ runtime the lipsync library needs); empty.
