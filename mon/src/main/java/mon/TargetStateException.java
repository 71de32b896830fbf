/*
 * Defines the checked exception used to report refused target operations, transfer failures, and
 * cancelled or failed file and flash steps, together with the fixed message texts for those cases.
 * Callers pick one of the package-visible constants, possibly append detail to it, and pass the
 * text to the constructor. getMessage then returns that text unchanged.
 */
package mon;

public class TargetStateException extends Exception
{
    /**
     * The constants are package-private, so only code in the mon package can refer to them. Their
     * prefixes, such as "operation not permitted", "operation terminated" or "transfer error",
     * group the kind of cause.
     */
    final static String TIMING_REGISTER_NOT_SET_MESSAGE = "operation not permitted: timing register not set";
    final static String OVERWRITING_STUB_MESSAGE = "operation not permitted: overwriting debug monitor firmware";
    final static String IMPROPER_OPTION_REGISTER_WRITE_MESSAGE = "operation not permitted: improper OPTION register write";
    final static String RESET_TO_FLASH_WITHOUT_STUB_LOADED_MESSAGE = "operation not permitted: reset to flash without monitor loaded";
    final static String SETTING_FLEX_WITHOUT_STUB_LOADED_MESSAGE = "operation not permitted: set FLEX OPTION without monitor loaded";
    final static String RUNNING_WHILE_STUB_NOT_LOADED_MESSAGE = "operation not permitted: running while debug monitor is not loaded";
    final static String DEBUG_COMMAND_WHILE_EXECUTING_FROM_BOOT_ROM_MESSAGE = "operation not permitted: debug command while not executing from flash";
    final static String ERASING_FLASH_WHILE_EXECUTION_FROM_FLASH_MESSAGE = "operation not permitted: erase flash while executing from flash";
    final static String ERASING_STUB_WHILE_EXECUTION_FROM_FLASH_MESSAGE = "operation not permitted: erase flash page used by debug monitor while executing from flash";
    final static String ERASING_STUB_WHILE_FLEX_SET_MESSAGE = "operation not permitted: erase flash page used by debug monitor when boot from flash (FLEX) option is set";
    final static String READING_FROM_UNIMPLEMENTED_RAM_LOCATION_MESSAGE = "operation not permitted: read from unimplemented ram location";
    final static String WRITING_TO_UNIMPLEMENTED_RAM_LOCATION_MESSAGE = "operation not permitted: writing to unimplemented ram location";
    final static String READING_FROM_UNIMPLEMENTED_FLASH_LOCATION_MESSAGE = "operation not permitted: read from unimplemented flash location";
    final static String WRITING_TO_UNIMPLEMENTED_FLASH_LOCATION_MESSAGE = "operation not permitted: writing to unimplemented flash location";
    final static String SETTING_PROGRAM_COUNTER_TO_AN_UNIMPLEMENTED_FLASH_LOCATION_MESSAGE = "operation not permitted: setting the program counter to an unimplemented flash location";
    final static String SETTING_SECURITY_OPTION_MESSAGE = "operation not permitted: enabling the security option";
    final static String WRITE_FLASH_CANCELED = "operation terminated: programming flash image cancelled";
    final static String MICRO_WIRE_TRANSFER_FAILED_ACK = "debugging transfer error: did not receive acknowledge";
    final static String DEBUG_UNKNOWN_STATE = "transfer error: unknown target state";
    final static String DEBUG_BOOT_TRANSFER_ERROR = "boot ROM transfer error: transfer was not accepted";
    final static String WAIT_FOR_ACK_CANCELLED = "operation terminated: transfer was cancelled by user";
    final static String INVALID_OPERATING_FREQUENCY = "operation not permitted: invalid operating frequency";
    final static String FAILED_CONFIRMATION = "transfer error: transfer was not accepted";
    /**
     * This constant and FILE_NOT_FOUND end with ": ", and STUB_NOT_FOUND ends with ":". Each reads
     * as complete only once something such as an address, file name or stub name is concatenated
     * after it.
     */
    final static String FAILED_VERIFY = "verify error: verify failed at address: ";
    final static String FILE_NOT_FOUND = "file error: file not found: ";
    final static String VERIFY_CANCELLED = "operation terminated: flash program verify was cancelled";
    final static String NO_SPACE_FOR_STUB = "operation terminated: no space available for debug stub";
    final static String UNKNOWN_OBJECT_FILE_TYPE = "operation terminated: unknown object file type";
    final static String INVALID_INTEL_HEX = "operation not permitted: invalid Intel Hex file";
    final static String STUB_NOT_FOUND = "operation terminated: couldn't find stub:";
    final static String WATCH_NAME_NOT_SPECIFIED = "operation terminated: watch name was not specified";
    /**
     * Holds the text given to the constructor. The constructor does not pass it to the Exception
     * superclass, so this field is the only place the text is kept.
     */
    String message;
    public TargetStateException(String message)
    {
        this.message = message;
    }
    /**
     * Overrides Throwable.getMessage to return the stored field. Throwable.toString and
     * printStackTrace obtain their text through getLocalizedMessage, which calls this method, so
     * they show the same message.
     */
    public String getMessage()
    {
        return message;
    }

}
