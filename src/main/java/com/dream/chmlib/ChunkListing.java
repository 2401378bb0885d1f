package com.dream.chmlib;

/**
 * A chunk of the CHM directory. Listing chunks ("PMGL", ChunkPMGL) hold the directory entries;
 * index chunks ("PMGI") only speed up look-ups, so the whole directory is read from the listing
 * chunks.
 */
public abstract class ChunkListing {
}
