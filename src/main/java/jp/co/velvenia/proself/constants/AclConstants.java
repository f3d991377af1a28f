package jp.co.velvenia.proself.constants;

/**
 * ACL related constants, shared by the classes that implement it (AclProcessor).
 */
public interface AclConstants {
}
