package com.oracle.ouaf.oem.clone;

import com.norritec.shared.common.LoggedException;
import com.norritec.shared.common.StringUtilities;
import com.norritec.shared.logging.Logger;
import com.norritec.shared.logging.LoggerFactory;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.codec.binary.Base64;

/**
 * Cryptographic routines for OUAF (Oracle Utilities Application Framework).
 *
 * This is a single-key, symmetric encryption scheme. The key is hardcoded in this class.
 * <p>
 * An &quot;encryted string&quot; is indicated by the format <tt>ENC(<em>encryption sequence representation</em>)</tt>.
 * <p>
 * Additionally, this class can be used as a stand-alone executable to encrypt a password and write it to a file.
 */
public final class OUAFCryptography {
    private static final Logger logger = LoggerFactory.getLogger(OUAFCryptography.class);

    /**
     * Cipher transformation shared by encryptBytes and decrypt; both sides must use the same mode
     * and padding or existing values stop decrypting.
     */
    private static final String CRYPT_MODE = "AES/CBC/PKCS5Padding";
    private static final int KEY_LENGTH = 128;
    private static final int BITS_PER_BYTE = 8;
    /**
     * 128 / 8 = 16 bytes, which is also the AES block and IV size; decrypt slices the first 16
     * decoded bytes as the IV.
     */
    private static final int BLOCK_SIZE_BYTES = KEY_LENGTH / BITS_PER_BYTE;
    /**
     * Anchored at both ends and greedy: "ENC(abc)" yields group 1 "abc", and "ENC()" matches with
     * an empty group.
     */
    private static final Pattern ENCRYPT_PATTERN = Pattern.compile("^ENC\\((.*)\\)$");

    private static final byte[] KEY; // This is set to a hardcoded array of 16 bytes
    static {
        int[] intKey = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        KEY = new byte[intKey.length];
        // The (byte) cast keeps the low 8 bits, so entries from 128 to 255 become negative bytes
        // with the same bit pattern.
        for (int i = 0; i < intKey.length; i++) {
            KEY[i] = (byte) intKey[i];
        }
    }

    private OUAFCryptography() {
    }

    /**
     * Encrypt a String
     *
     * @param plaintext
     * @return a Base64 String (IV followed by the encrypted bytes) for the plaintext argument
     */
    public static String encrypt(String plaintext) {
        // Convert the string to a byte array
        byte[] plaintextBytes;
        try {
            plaintextBytes = plaintext.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw LoggedException.raised(logger, "Unexpected UnsupportedEncodingException for UTF-8; this should never happen");
        }
        return encryptBytes(plaintextBytes);
    }

    private static String encryptBytes(byte[] plaintextBytes) {
        try {
            // Construct the SecretKeySpec
            SecretKeySpec skeySpec = buildSecretKeySpec();

            // Use our skeySpec to encrypt the plaintextBytes
            Cipher cipher = Cipher.getInstance(CRYPT_MODE);
            // No IV is passed, so the provider generates a random one. It must be read back and
            // stored with the ciphertext, and the same plaintext gives a different result on each
            // call.
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            byte[] ivBytes = cipher.getIV();
            byte[] encrypted = cipher.doFinal(plaintextBytes);

            // Prepend the ivBytes to the encrypted data
            ByteArrayOutputStream stream = new ByteArrayOutputStream(encrypted.length + BLOCK_SIZE_BYTES);
            stream.write(ivBytes);
            stream.write(encrypted);

            byte[] base64Bytes = Base64.encodeBase64(stream.toByteArray());

            // Base64 output is pure ASCII, so this conversion loses nothing.
            return new String(base64Bytes, "ASCII");
        } catch (GeneralSecurityException e) {
            throw LoggedException.raised(logger, "Unexpected GeneralSecurityException");
        } catch (IOException e) {
            throw LoggedException.raised(logger, "Unexpected IOException");
        }
    }

    /**
     * Decrypt a String
     * 
     * @param encryptedString
     *        Base64 String representation of the IV and the encrypted value
     * @return the decrypted value
     */
    public static String decrypt(String encryptedString) {
        try {
            // Convert encrypted string to a byte array
            byte[] messageBytes = Base64.decodeBase64(encryptedString.getBytes("ASCII"));

            // Get the first 16 bytes as the IV
            byte[] ivBytes = new byte[BLOCK_SIZE_BYTES];
            // The decoded input must hold at least 16 bytes; a shorter one, such as an empty
            // string, makes arraycopy throw IndexOutOfBoundsException, which is not caught here.
            System.arraycopy(messageBytes, 0, ivBytes, 0, BLOCK_SIZE_BYTES);
            IvParameterSpec iv = new IvParameterSpec(ivBytes);

            // Get the actual encrypted data
            int numEncryptedBytes = messageBytes.length - BLOCK_SIZE_BYTES;
            byte[] encrypted = new byte[numEncryptedBytes];
            System.arraycopy(messageBytes, BLOCK_SIZE_BYTES, encrypted, 0, numEncryptedBytes);

            // Construct the SecretKeySpec
            SecretKeySpec skeySpec = buildSecretKeySpec();

            // Use our skeySpec to decrypt the byteArray
            Cipher cipher = Cipher.getInstance(CRYPT_MODE);
            // A wrong key or altered data usually surfaces from doFinal as BadPaddingException,
            // which is handled by the GeneralSecurityException branch.
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
            byte[] decrypted = cipher.doFinal(encrypted);

            // Convert decrypted byteArray to a string
            return new String(decrypted, "UTF-8");
        } catch (GeneralSecurityException e) {
            throw LoggedException.raised(logger, "Unexpected GeneralSecurityException");
        } catch (UnsupportedEncodingException e) {
            throw LoggedException.raised(logger, "Unexpected UnsupportedEncodingException for UTF-8");
        }
    }

    private static SecretKeySpec buildSecretKeySpec() {
        return new SecretKeySpec(KEY, "AES");
    }

    /**
     * If this String is an OUAF-style encrypted string, decrypt it. Otherwise, return it as is.
     *
     * @param string a string possibly in OUAF encrypted format
     * @return either a decrypted string or the original string
     */
    public static String decryptIfNeeded(String string) {
        // Unlike isEncrypted, null is not accepted here; matcher(null) throws
        // NullPointerException.
        Matcher matcher = ENCRYPT_PATTERN.matcher(string);
        if (matcher.matches()) {
            String encryptedBase64String = matcher.group(1);
            return decrypt(encryptedBase64String);
        } else {
            return string;
        }
    }

    /**
     * Returns true if the given argument is indicated as encrypted OUAF-style
     *
     * @param string a string possibly in OUAF encrypted format
     * @return true if the argument is OUAF encrypted
     */
    public static boolean isEncrypted(String string) {
        if (string == null) {
            return false;
        } else {
            return ENCRYPT_PATTERN.matcher(string).matches();
        }
    }

    /**
     * Encrypts the given bytes and wraps the encrypted bytes in an OUAF ENC(...) construct.
     *
     * @param plaintextBytes
     * @return an OUAF-style encrypted String
     */
    public static String encryptAndWrapBytes(byte[] plaintextBytes) {
        // Produces exactly the ENC(...) form that ENCRYPT_PATTERN matches, so decryptIfNeeded
        // reverses it.
        return new StringBuilder("ENC(").append(encryptBytes(plaintextBytes)).append(")").toString();
    }

    /**
     * Encrypts the given String and wraps the encrypted String in an OUAF ENC(...) construct.
     *
     * @param string
     * @return an OUAF-style encrypted String
     */
    public static String encryptAndWrap(String string) {
        return new StringBuilder("ENC(").append(encrypt(string)).append(")").toString();
    }

    /**
     * Computes a hex digest of the plaintext after concatenating it to a hidden key (see algorithm).
     * <p>
     * <em>Algorithm:</em><br>
     * <b>OUTPUT</b> = SHA-256(<b>INPUT</b> + <code>KEY</code>) in hex.
     *
     * @param plaintext
     * @return a hex string of 64 digits
     */
    public static String computeDigest(String plaintext) {
        // Get an instance of a SHA-256 digest
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw LoggedException.raised(logger, "Unexpected NoSuchAlgorithmException");
        }

        // Convert String to a byte array
        byte[] plainBytes;
        try {
            plainBytes = plaintext.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw LoggedException.raised(logger, "Unexpected UnsupportedEncodingException");
        }

        // Concatenate KEY to plainBytes
        byte[] workingBytes = new byte[plainBytes.length + KEY.length];
        System.arraycopy(plainBytes, 0, workingBytes, 0, plainBytes.length);
        System.arraycopy(KEY, 0, workingBytes, plainBytes.length, KEY.length);

        // Compute hash
        byte[] digest = md.digest(workingBytes);
        return StringUtilities.getHexString(digest);
    }

    /**
     * Static method to use this class as a stand-alone executable to encrypt a password and write it to a file.
     *
     * @param args
     */
    public static void main(String[] args) {
        if (args.length == 0) {
            encryptPasswordInteractively(null, null);
        } else {
            processWithArguments(args);
        }
    }

    private static void processWithArguments(String[] args) {
        CommandLineParser parser = new GnuParser();
        Options options = getCommandLineOptions();
        CommandLine commandLine;
        try {
            // With stopAtNonOption false, an unknown option raises ParseException and only the
            // usage text is shown.
            commandLine = parser.parse(options, args, false);
        } catch (ParseException e) {
            exitWithCommandLineError(options);
            return;
        }
        // Combinations: -f alone reads from stdin into the file, -f with -t writes the given
        // password, -f with -p is rejected, -t alone prints to stdout, and -p alone produces no
        // output and no error.
        if (commandLine.hasOption('f')) {
            if (commandLine.hasOption('p')) {
                exitWithCommandLineError(options);
                return;
            }
            encryptPasswordInteractively(commandLine.getOptionValue('f'), commandLine.getOptionValue('t'));
            return;
        } else {
            if (commandLine.hasOption('p')) {
                // Decryption from the command line is not performed
            } else if (commandLine.hasOption("t")) {
                encryptPasswordInteractively(null, commandLine.getOptionValue('t'));
                return;
            } else {
                exitWithCommandLineError(options);
                return;
            }
        }
    }

    private static void exitWithCommandLineError(Options options) {
        // Only prints usage; the process is not terminated, so each caller returns right after.
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp(
                "Cryptography (invoke with no arguments to encrypt interactively; the arguments are mutually exclusive)",
                options);
    }

    private static Options getCommandLineOptions() {
        Options options = new Options();
        options.addOption("p", true,
                "password to decrypt");
        options.addOption("f", true,
                "file to output encrypted password");
        options.addOption("t", true,
                "password to encrypt");
        return options;
    }

    /**
     * Encrypts the given password, or the password read from standard input when none is given, and creates an output file with name specified,
     * or shows the encrypted value on standard output when no file is given
     * 
     * @param outputFilepath
     *        Output filepath where you want the encrypted password to go
     * @param passwordToEncrypt
     *        The password to encrypt, or null to read it from standard input
     */
    public static void encryptPasswordInteractively(String outputFilepath, String passwordToEncrypt) {
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        // If reading fails, the password stays empty and the empty string is encrypted. If
        // standard input is at end, readLine returns null and encryptAndWrap then throws
        // NullPointerException.
        String password = passwordToEncrypt != null ? passwordToEncrypt : "";
        try {
            if (passwordToEncrypt == null) {
                password = input.readLine();
            }
        } catch (Exception e) {
            System.out.println("Problem reading password");
            e.printStackTrace();
        }
        String encryptedPassword = encryptAndWrap(password);
        if (outputFilepath != null) {
            // Remove any existing output file
            File outFile = new File(outputFilepath);
            // The old file is deleted first so that createNewFile can succeed; it returns false if
            // the file exists again by then.
            if (outFile.exists()) {
                if (!outFile.delete()) {
                    throw LoggedException.raised(logger,
                            new StringBuilder("Unable to delete old output file '").append(outputFilepath).append("'")
                                    .toString());
                }
            }
            // Create the file
            try {
                if (!outFile.createNewFile()) {
                    throw LoggedException.raised(logger,
                            new StringBuilder("Unable to create output file '").append(outputFilepath).append("'")
                                    .toString());
                }
            } catch (IOException e) {
                throw LoggedException.raised(logger,
                        new StringBuilder(
                                "Unexpected IOException while attempting to create output file '")
                        .append(outputFilepath)
                        .append("'")
                        .toString());
            }
            // Write out the encrypted password to the file
            PrintWriter writer;
            try {
                // ASCII is sufficient because the content is only "ENC(", Base64 characters and
                // ")".
                writer = new PrintWriter(outFile, "ASCII");
            } catch (FileNotFoundException e) {
                throw LoggedException.raised(logger,
                        new StringBuilder(
                                "Unexpected FileNotFoundException while writing to newly created output file '")
                        .append(outputFilepath)
                        .toString());
            } catch (UnsupportedEncodingException e) {
                throw LoggedException.raised(logger, "Unexpected UnsupportedEncodingException");
            }
            writer.write(encryptedPassword);
            // The value is followed by a single trailing newline.
            writer.append('\n');
            writer.close();
        } else {
            System.out.println(encryptedPassword);
        }
    }
}
