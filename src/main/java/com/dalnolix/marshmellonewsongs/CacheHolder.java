package com.dalnolix.marshmellonewsongs;

/**
 * Holds the views of a screen's cache panel. The audio screen keeps the field and shows no panel.
 */
final class CacheHolder {
}
