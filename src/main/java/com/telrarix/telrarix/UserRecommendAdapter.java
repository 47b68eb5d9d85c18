package com.telrarix.telrarix;

/**
 * Type of TabHomeFragment's userRecommendAdapter field, which is never set: the recommend header
 * there is built by hand.
 */
public class UserRecommendAdapter {
}
