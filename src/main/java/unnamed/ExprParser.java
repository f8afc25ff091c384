/*
 * Evaluates an if-condition string to a boolean using two stacks and operator precedence.
 * setExpression stores the text and resets the cursor. parse then scans the text: valueOf turns
 * each operand word into a number, and the precedence table decides whether each operator is
 * pushed, matched or applied. Operand words are looked up in the owning ScriptRunner's fields, in
 * ResourceCache and in the mission list; any other word is parsed as a decimal integer.
 */
package unnamed;

/**
 * Evaluates the condition of the script command "if" (no spaces inside).
 * Operands: integer literals; choice (last choose), result (last battle: 1 won), random, money;
 * flagN (event N's flag, ResourceCache.isToggled(N)); itemN (count of item N);
 * missionN (state of mission N, 0 if none).
 * Operators > < = & | ! and parentheses; = binds loosest: (choice=0)&(money>10).
 */
public final class ExprParser {
    /**
     * Supplies choice, result, random, money and the mission list, so it must be set before parse
     * reads any of those words.
     */
    public ScriptRunner owner;
    IntStack operandStack = new IntStack(20); // operand stack
    IntStack operatorStack = new IntStack(20); // operator stack

    /**
     * The position of a character in this string is the operator code used everywhere else: 0 '>',
     * 1 '<', 2 '=', 3 '&', 4 '|', 5 '!', 6 '(', 7 ')', 8 '#'.
     */
    final String operators = new String("><=&|!()#");
    /**
     * The row is the operator on top of the stack and the column is the incoming one. The switch
     * in parse compares entries with the char codes of '<' (push the incoming operator), '=' (pop
     * a matched pair and consume it) and '>' (apply the top operator). Example: with '&' on top
     * and '=' incoming the entry is '>', so & is applied first.
     */
    final byte[][] precedenceTable = new byte[][] {
            new byte[] {
                    62, 62, 62, 62, 62, 60,
                    60, 62, 62
            }, new byte[] {
                    62, 62, 62, 62, 62, 60,
                    60, 62, 62
            }, new byte[] {
                    60, 60, 62, 60, 60, 60,
                    60, 62, 62
            }, new byte[] {
                    60, 60, 62, 62, 62, 60,
                    60, 62, 62
            }, new byte[] {
                    60, 60, 62, 62, 62, 60,
                    60, 62, 62
            }, new byte[] {
                    62, 62, 62, 62, 62, 62,
                    60, 62, 62
            }, new byte[] {
                    60, 60, 60, 60, 60, 60,
                    60, 61, 69
            }, new byte[] {
                    62, 62, 62, 62, 62, 62,
                    69, 62, 62
            }, new byte[] {
                    60, 60, 60, 60, 60, 60,
                    60, 69, 61
            }
    };
    String input;
    int position;
    int inputLength;

    public ExprParser() {
    }

    public ExprParser(ScriptRunner owner) {
        this.owner = owner;
    }

    public void setExpression(String expression) {
        this.input = expression;
        this.position = 0;
        this.inputLength = expression.length();
    }

    // two-stack operator precedence evaluation; '#' (index 8) marks both ends
    public boolean parse() {
        this.operandStack.size = 0;
        this.operatorStack.size = 0;
        // The sentinel pairs with the end-of-input code 8: entry [8][8] is '=', so popping it
        // empties the stack and ends the loop.
        this.operatorStack.push(8);
        while (this.operatorStack.size > 0) {
            int op = this.position < this.inputLength ? this.operators.indexOf(this.input.charAt(this.position)) : 8;
            if (op < 0) {
                int start = this.position;
                // Any run of non-operator characters, such as money in money>10, becomes one
                // operand; at least one character is consumed, so the loop always advances.
                while (this.position < this.inputLength && this.operators.indexOf(this.input.charAt(this.position)) < 0) {
                    this.position++;
                }
                this.operandStack.push(this.valueOf(this.input.substring(start, this.position)));
                continue;
            }
            switch (this.precedenceTable[this.operatorStack.peek()][op]) {
                case '<':
                    this.operatorStack.push(op);
                    this.position++;
                    break;
                case '=':
                    this.operatorStack.pop();
                    this.position++;
                    break;
                default:
                    this.apply(this.operatorStack.pop());
            }
        }
        // Trace of money>10: '#' and then '>' are pushed, money and 10 become operands, end code 8
        // finds '>' on top and applies it, then the '#' is popped.
        return this.operandStack.pop() != 0;
    }

    private void apply(int op) {
        // b is popped first, so it is the right operand; ! uses only this one value and pushes 1
        // when it is zero.
        int b = this.operandStack.pop();
        if (op == 5) {
            this.operandStack.push(b == 0 ? 1 : 0);
            return;
        }
        int a = this.operandStack.pop();
        boolean r = op == 0 ? a > b : op == 1 ? a < b : op == 2 ? a == b : op == 3 ? a != 0 && b != 0 : a != 0 || b != 0;
        this.operandStack.push(r ? 1 : 0);
    }

    private int valueOf(String word) {
        if (word.equals("choice")) {
            return this.owner.choice;
        } else if (word.equals("result")) {
            return this.owner.result;
        } else if (word.equals("random")) {
            return this.owner.random;
        } else if (word.equals("money")) {
            return this.owner.money;
        } else if (word.startsWith("flag")) {
            return ResourceCache.isToggled(Integer.parseInt(word.substring(4))) ? 1 : 0;
        } else if (word.startsWith("item")) {
            return ResourceCache.getItem(Integer.parseInt(word.substring(4))).count;
        } else if (word.startsWith("mission")) {
            int id = Integer.parseInt(word.substring(7));
            for (int i = 0; i < this.owner.mis.size(); i++) {
                Mission mission = (Mission) this.owner.mis.elementAt(i);
                if (mission.id == id) {
                    return mission.state;
                }
            }
            return 0;
        }
        // Any other word must be a decimal integer, otherwise Integer.parseInt throws
        // NumberFormatException.
        return Integer.parseInt(word);
    }
}
