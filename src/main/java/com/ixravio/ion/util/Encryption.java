package com.ixravio.ion.util;

import com.ixravio.ion.log.Logger;

import javax.crypto.SecretKey;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;

public class Encryption {
    public final char[] password;
    public SecretKey key;
    public SecretKey secondKey;

    /**
     * Uses the provided password for encryption and decryption.
     *
     * @param password The password.
     */
    public Encryption(char[] password) {
        this.password = password;
    }

    /**
     * Generates encryption keys based on the provided salts and password.
     * Enables encrypting and decrypting the data.
     *
     * @param saltDecrypt The salt.
     * @param saltEncrypt The second salt.
     * @param password    The password.
     * @throws EncryptionException When the key cannot be generated.
     */
    public Encryption(byte[] saltDecrypt, byte[] saltEncrypt, char[] password) throws EncryptionException {
        this.password = password;
        try {
            final AES256JNCryptor engine = new AES256JNCryptor(1000);
            this.key = engine.keyForPassword(password, saltDecrypt);
            this.secondKey = engine.keyForPassword(password, saltEncrypt);
        } catch (CryptorException ce) {
            throw new EncryptionException(ce);
        }
    }

    /**
     * Encrypts the data passed in.
     *
     * @param dataToEncrypt The data to encrypt.
     * @return The encrypted data.
     * @throws EncryptionException When the data cannot be encrypted.
     */
    public byte[] encrypt(byte[] dataToEncrypt) throws EncryptionException {
        Logger.d2("Encryption", "encrypting data");

        try {
            if (key != null) {
                return new AES256JNCryptor(1000).encryptData(dataToEncrypt, key, secondKey);
            } else {
                return new AES256JNCryptor(1000).encryptData(dataToEncrypt, password);
            }
        } catch (CryptorException ce) {
            throw new EncryptionException(ce);
        }
    }

    /**
     * Decrypts the data passed in.
     *
     * @param dataToDecrypt The data to decrypt.
     * @return The decrypted data.
     * @throws EncryptionException When the data cannot be decrypted.
     */
    public byte[] decrypt(byte[] dataToDecrypt) throws EncryptionException {
        Logger.d2("Encryption", "decrypting data");

        try {
            if (key != null) {
                return new AES256JNCryptor(1000).decryptData(dataToDecrypt, key, secondKey);
            } else {
                return new AES256JNCryptor(1000).decryptData(dataToDecrypt, password);
            }
        } catch (CryptorException ce) {
            throw new EncryptionException(ce);
        }
    }
}
