/*
 * Stand-in for the parallel port library (libpara.so) and the target board behind the port.
 *
 * The real library drives a PC parallel port, with the board's boot ROM or debug monitor at the
 * other end; neither can be had here. This file models both: the port's data, status and control
 * registers, and a plain target with flash, option byte and RAM that answers the boot ROM and the
 * monitor link protocols bit by bit, as mon.MicroWireISP drives them. It executes no code: a run
 * stops at once. Built into libpara.so by the Maven build.
 */
#include <jni.h>

#define FLASH_SIZE 0x8000
#define RAM_SIZE (8 * 256)
#define OPTION_ADDRESS (FLASH_SIZE - 1)
#define FLEX 0x01

enum mode { BOOT, MONITOR };
enum state { IDLE, ADDR_HI, ADDR_LO, VALUE, READ_ONE, BLOCK_COUNT, BLOCK_DATA, COUNT_HI, COUNT_LO,
             READ_BLOCK, ERASE_KEY, RAM_LOW, RAM_HIGH, FLASH_DATA, FLASH_START, FLASH_LOW,
             FLASH_HIGH };

static unsigned char flash[FLASH_SIZE];
static unsigned char ram[RAM_SIZE];
static int programmingTime;

static int dataRegister, controlRegister;   /* last values written at +0 and +2 */
static int line;                            /* the target's data line, read at +1 bit 6 */

static enum mode mode = BOOT;
static enum state state = IDLE;
static int command, address, count;
static int reply;        /* the byte the target answers during the next (or current) byte */
static int bits;         /* rising edges seen in the current byte */
static int shifter;      /* the host's bits of the current byte */
static int dataWritten;  /* a data write since the last falling edge */
static int ignored;      /* the current byte is in the other mode's protocol */

static void reset(void)
{
    mode = (flash[OPTION_ADDRESS] & FLEX) ? MONITOR : BOOT;
    state = IDLE;
}

static void erasePage(int a)
{
    int i;
    for (i = 0; i < 128; i++)
        flash[((a & ~0x7f) + i) % FLASH_SIZE] = 0;
}

/* the boot ROM: answers each byte with the byte before it, read data aside */
static void bootByte(int b)
{
    reply = b;
    switch (state) {
    case IDLE:
        command = b;
        if (b == 0x3b) state = VALUE;
        else if (b == 0xd3) reset();
        else if (b == 0xbf) state = ERASE_KEY;
        else if (b == 0x1d || b == 0x71 || b == 0x8f || b == 0xa3 || b == 0xb3) state = ADDR_HI;
        break;
    case ADDR_HI:
        address = b << 8;
        state = ADDR_LO;
        break;
    case ADDR_LO:
        address = (address | b) % FLASH_SIZE;
        state = IDLE;
        if (command == 0x1d) { reply = flash[address]; state = READ_ONE; }
        else if (command == 0x71) state = VALUE;
        else if (command == 0x8f) state = BLOCK_COUNT;
        else if (command == 0xa3) state = COUNT_HI;
        else if (command == 0xb3) erasePage(address);
        break;
    case VALUE:
        if (command == 0x3b) programmingTime = b;
        else flash[address] = b;
        state = IDLE;
        break;
    case READ_ONE:
        state = IDLE;
        break;
    case BLOCK_COUNT:
        count = b;
        state = count ? BLOCK_DATA : IDLE;
        break;
    case BLOCK_DATA:
        flash[address] = b;
        address = (address + 1) % FLASH_SIZE;
        if (--count == 0) state = IDLE;
        break;
    case COUNT_HI:
        count = b << 8;
        state = COUNT_LO;
        break;
    case COUNT_LO:
        count |= b;
        state = IDLE;
        if (count) { reply = flash[address]; state = READ_BLOCK; }
        break;
    case READ_BLOCK:
        address = (address + 1) % FLASH_SIZE;
        if (--count == 0) state = IDLE;
        else reply = flash[address];
        break;
    case ERASE_KEY:
        if (b == 0x55) {
            int i;
            for (i = 0; i < FLASH_SIZE; i++) flash[i] = 0;
        }
        state = IDLE;
        break;
    default:
        state = IDLE;
    }
}

static int nibble(int previous, int value)
{
    return (~previous & 0xf0) | (value & 0x0f);
}

/* the debug monitor: answers each byte with its complement, read data aside */
static void monitorByte(int b)
{
    reply = ~b & 0xff;
    switch (state) {
    case IDLE:
        command = b;
        if (b == 0x54 || b == 0x65 || b == 0x71 || b == 0x1d || b == 0x33) state = ADDR_HI;
        else if (b == 0x53) reset();
        /* 0x70 (run) stops at once and 0x41 (stop) has nothing to stop */
        break;
    case ADDR_HI:
        address = b << 8;
        state = ADDR_LO;
        break;
    case ADDR_LO:
        address = address | b;
        state = IDLE;
        if (command == 0x54) {
            address %= RAM_SIZE;
            reply = nibble(b, ram[address]);
            state = RAM_LOW;
        } else if (command == 0x65) {
            address %= RAM_SIZE;
            state = VALUE;
        } else {
            address %= FLASH_SIZE;
            if (command == 0x71) state = FLASH_DATA;
            else if (command == 0x1d) state = FLASH_START;
            else erasePage(address);
        }
        break;
    case RAM_LOW:
        reply = nibble(b, ram[address] >> 4);
        state = RAM_HIGH;
        break;
    case VALUE:
        ram[address] = b;
        state = IDLE;
        break;
    case FLASH_DATA:
        if (b == 0) state = IDLE;
        else {
            flash[address] = b;
            address = (address + 1) % FLASH_SIZE;
        }
        break;
    case FLASH_START:
        reply = nibble(b, flash[address]);
        state = FLASH_LOW;
        break;
    case FLASH_LOW:
        reply = nibble(b, flash[address] >> 4);
        state = FLASH_HIGH;
        break;
    case FLASH_HIGH:
        state = IDLE;
        if (b == 0x41) {
            address = (address + 1) % FLASH_SIZE;
            reply = nibble(b, flash[address]);
            state = FLASH_LOW;
        }
        break;
    default:
        state = IDLE;
    }
}

static void fallingEdge(void)
{
    dataWritten = 0;
    if (ignored) return;
    if (mode == BOOT) line = (reply >> (7 - bits)) & 1;
    else if (bits < 7) line = (reply >> (6 - bits)) & 1;
}

static void risingEdge(void)
{
    if (bits == 0) {
        /* a data write inside the first bit's clock pulse marks a boot ROM byte */
        ignored = (dataWritten ? BOOT : MONITOR) != mode;
        shifter = 0;
    }
    if (ignored) line = 0;
    shifter = (shifter << 1) | (dataRegister & 1);
    if (++bits < 8) return;
    bits = 0;
    if (ignored) {
        ignored = 0;
        if (mode == MONITOR) line = (reply >> 7) & 1;
        return;
    }
    if (mode == BOOT) {
        bootByte(shifter);
    } else {
        int wasReset = state == IDLE && shifter == 0x53;
        monitorByte(shifter);
        /* the reset's acknowledge stays on the line, whichever mode follows */
        line = wasReset ? 1 : (reply >> 7) & 1;
    }
}

JNIEXPORT void JNICALL Java_mon_MicroWireISP_writeIOByte(JNIEnv *env, jclass cls, jint port, jint value)
{
    switch (port & 3) {
    case 0:
        dataRegister = value & 0xff;
        dataWritten = 1;
        /* between boot ROM bytes the line is held low */
        if (mode == BOOT && bits == 0 && !(controlRegister & 1)) line = 0;
        break;
    case 2: {
        int was = controlRegister & 1;
        controlRegister = value & 0xff;
        if (!was && (value & 1)) fallingEdge();
        else if (was && !(value & 1)) risingEdge();
        break;
    }
    }
}

JNIEXPORT jint JNICALL Java_mon_MicroWireISP_readIOByte(JNIEnv *env, jclass cls, jint port)
{
    switch (port & 3) {
    case 0: return dataRegister;
    case 1: return line ? 0x40 : 0;
    case 2: return controlRegister;
    }
    return 0;
}
