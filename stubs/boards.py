#!/usr/bin/env python3
"""Stand-in for the locker's two devices, the lock board and the light board.

Opens two pseudo-terminals in raw mode, prints `lock PATH` and `light PATH`, and answers on
each as the boards do:
  lock board, 5-byte frames `cmd board lock op xor` (xor of the first four bytes):
    8A b l 11 unlocks (the door springs open), 80 b l 33 reads the lock (11 shut, 00 open),
    80 b l 22 reads the infrared sensor (FF something in the box, 00 empty);
    each is answered `80 b l status xor`.
  light board, 8-byte frames `55 01 op 00 00 00 ch sum` (low byte of the sum of the first seven):
    op 12 switches channel ch on, answered `22 01 00 00 00 00 10+ch sum`; op 11 off, 20+ch.
A frame with a wrong check byte, or one it doesn't know, gets no answer.
All doors start shut and all boxes empty. Lines on standard input act as a person at the locker:
`shut B L` shuts door L of board B, `put B L` puts something in that box, and `cut NAME N` loses
all but the first N bytes of board NAME's next answer on the line. Each frame and its answer are
written in hex on standard error. It ends when standard input ends.
"""
import os
import select
import sys
import tty

open_doors = set()  # (board, lock) whose door is open
full_boxes = set()  # (board, lock) with something inside
cuts = {}  # board name -> bytes of its next answer that reach the line


def xor(data):
    result = 0
    for b in data:
        result ^= b
    return result


def lock_answer(frame):
    cmd, board, lock, op, check = frame
    if check != xor(frame[:4]):
        return None
    if (cmd, op) == (0x8A, 0x11):  # answered like a read of the lock, which is now open
        open_doors.add((board, lock))
    if (cmd, op) in ((0x8A, 0x11), (0x80, 0x33)):
        status = 0x00 if (board, lock) in open_doors else 0x11
    elif (cmd, op) == (0x80, 0x22):
        status = 0xFF if (board, lock) in full_boxes else 0x00
    else:
        return None
    answer = bytes([0x80, board, lock, status])
    return answer + bytes([xor(answer)])


def light_answer(frame):
    if frame[7] != sum(frame[:7]) & 0xFF or frame[:2] != b'\x55\x01' or frame[3:6] != bytes(3):
        return None
    offsets = {0x12: 0x10, 0x11: 0x20}
    if frame[2] not in offsets:
        return None
    answer = bytes([0x22, 0x01, 0, 0, 0, 0, (offsets[frame[2]] + frame[6]) & 0xFF])
    return answer + bytes([sum(answer) & 0xFF])


def person(line):
    words = line.split()
    if len(words) == 3 and words[0] == 'cut' and words[1] in ('lock', 'light'):
        cuts[words[1]] = int(words[2])
        return
    if len(words) != 3 or words[0] not in ('shut', 'put'):
        print('unknown line: ' + line, file=sys.stderr, flush=True)
        return
    place = (int(words[1]), int(words[2]))
    if words[0] == 'shut':
        open_doors.discard(place)
    else:
        full_boxes.add(place)


def main():
    boards = {}  # master fd -> [name, frame size, answer function, pending bytes]
    slaves = []
    for name, size, answer in (('lock', 5, lock_answer), ('light', 8, light_answer)):
        master, slave = os.openpty()
        tty.setraw(slave)
        slaves.append(slave)  # kept open so the device stays up between the library's opens
        boards[master] = [name, size, answer, b'']
        print(name, os.ttyname(slave), flush=True)
    stdin = sys.stdin.fileno()
    typed = b''
    while True:
        ready, _, _ = select.select([stdin] + list(boards), [], [])
        if stdin in ready:  # a person acts before the frames that came with it are answered
            data = os.read(stdin, 1024)
            if not data:
                return
            typed += data
            while b'\n' in typed:
                line, typed = typed.split(b'\n', 1)
                if line.strip():
                    person(line.decode())
        for master in ready:
            if master == stdin:
                continue
            board = boards[master]
            name, size, answer = board[:3]
            board[3] += os.read(master, 1024)
            while len(board[3]) >= size:
                frame, board[3] = board[3][:size], board[3][size:]
                reply = answer(frame)
                if reply and name in cuts:
                    reply = reply[:cuts.pop(name)]
                print(name, '<', frame.hex(' '), '>', reply.hex(' ') if reply else '-',
                      file=sys.stderr, flush=True)
                if reply:
                    os.write(master, reply)
                else:
                    board[3] = b''  # out of step: drop what is left


if __name__ == '__main__':
    main()
