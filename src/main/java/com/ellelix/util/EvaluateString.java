/*
 * Evaluates an integer expression string with two stacks, one for numbers and one for operators.
 * Before an operator is pushed, every stacked operator of equal or higher level is reduced first.
 * The two-character operators ==, !=, <=, >=, || and &&, and also single < and >, are not pushed
 * as characters but as the char whose code is their LogicalOperator ordinal. level and applyOp
 * recognise them by that code. Comparisons and logical operators yield 1 or 0.
 */
package com.ellelix.util;

import java.util.Stack;

/**
 * Evaluates an integer expression with arithmetic, bitwise, shift, comparison and logical operators.
 */

@SuppressWarnings("Duplicates")
public class EvaluateString {

    public static int evaluate(String str) {
        char[] tokens = str.toCharArray();

        // Stack for numbers: 'values'
        Stack<Integer> values = new Stack<Integer>();

        // Stack for Operators: 'ops'
        Stack<Character> ops = new Stack<Character>();

        // Example "1+2*3": 1 is pushed, then '+', then 2. '*' ranks above '+' and is stacked
        // without reducing, then 3 is pushed. At the end '*' gives 6 and '+' gives 7.
        for (int i = 0; i < tokens.length; i++) {
            if (tokens[i] == ' ')
                continue;

            // A number starts at a digit. 'x' is accepted only as its second character, so "0x10"
            // reaches Integer.decode and gives 16. Letters are not collected, so a hex digit above
            // 9 ends the number. A leading 0 means octal to decode: "012" gives 10.
            if (tokens[i] >= '0' && tokens[i] <= '9') {
                StringBuffer sbuf = new StringBuffer();
                // There may be more than one digits in number, optionally with an 'x' prefix marker
                while (i < tokens.length && (
                        (tokens[i] >= '0' && tokens[i] <= '9') ||
                                (sbuf.length() == 1 && tokens[i] == 'x')
                )
                        ) {
                    sbuf.append(tokens[i++]);
                }
                // The while loop stops one past the last digit, and the for loop's i++ would
                // otherwise skip the next token.
                i--;
                values.push(Integer.decode(sbuf.toString()));
            } else if (tokens[i] == '(')
                ops.push(tokens[i]);
            else
            if (tokens[i] == ')') {
                // Reduces back to the matching '('. An unmatched ')' empties ops and peek throws
                // EmptyStackException.
                while (ops.peek() != '(')
                    values.push(applyOp(ops.pop(), values.pop(), values.pop()));
                ops.pop();
            } else {
                // Reads tokens[i + 1] as a lookahead, so an operator as the last character throws
                // ArrayIndexOutOfBoundsException.
                LogicalOperator logicalOp = checkLogicalOps(tokens[i], tokens[i + 1]);
                // '|' and '&' reach this branch only when single, because checkLogicalOps has
                // already matched "||" and "&&".
                if (logicalOp  == LogicalOperator.Lo_Unknown && isOperator(tokens[i])) {
                    while (!ops.empty() && hasPrecedence(tokens[i], ops.peek()))
                        values.push(applyOp(ops.pop(), values.pop(), values.pop()));
                    ops.push(tokens[i]);
                } else {
                    logicalOp = checkLogicalOps(tokens[i], tokens[i + 1]);
                    // The encoded char is ranked by level: 1 for &&, 0 for || and 2 for every
                    // comparison.
                    while (!ops.empty() && hasPrecedence((char) logicalOp.ordinal(), ops.peek()))
                        values.push(applyOp(ops.pop(), values.pop(), values.pop()));
                    switch (logicalOp) {
                        case Lo_Equal:
                        case Lo_NotEqual:
                        case Lo_LowerEqual:
                        case Lo_GreaterEqual:
                        case Lo_Or:
                        case Lo_And:
                            ops.push((char) logicalOp.ordinal());
                            // Skips the second character of the two-character operator.
                            i++;
                            break;
                        case Lo_Lower:
                        case Lo_Greater:
                            ops.push((char) logicalOp.ordinal());
                            // A single < or > occupies one character, so i is not advanced.
                            break;
                        default:
                            // Any other character, such as a letter or a lone '!', ends up here
                            // with Lo_Unknown.
                            throw new UnsupportedOperationException("Cannot understand " + tokens[i] + " at pos " + i);
                    }
                }
            }
        }

        // Entire expression has been parsed at this point,
        // apply remaining ops to remaining values
        while (!ops.empty())
            values.push(applyOp(ops.pop(), values.pop(), values.pop()));

        // Top of 'values' contains result, return it
        return values.pop();
    }

    // Returns true if 'op2' has higher or same precedence as 'op1',
    // otherwise returns false.
    public static boolean hasPrecedence(char op1, char op2) {
        // A stacked parenthesis stops the reduction, so operators inside a group are not combined
        // with those outside it.
        if (op2 == '(' || op2 == ')')
            return false;
        // Equal levels also reduce, giving left associativity: "8-3-2" applies 8-3 first, then 5-2
        // = 3.
        return level(op2) >= level(op1);
    }

    // Binding levels: * / | & » « above + -, above comparisons, above &&, above ||.
    private static int level(char op) {
        // Any char not matched, including every encoded comparison, falls through to level 2.
        return isHighPrecedenceOperator(op) ? 4 : isLowPrecedenceOperator(op) ? 3
                : op == (char) LogicalOperator.Lo_And.ordinal() ? 1 : op == (char) LogicalOperator.Lo_Or.ordinal() ? 0 : 2;
    }

    // A utility method to apply an operator 'op' on operands 'a'
    // and 'b'. Return the result.
    public static int applyOp(char op, int b, int a) {
        // b is the first value popped, the right operand, and a the second. With 10 then 4 pushed,
        // '-' gives 10 - 4 = 6.
        switch (op) {
            case '+':
                return a + b;
            case '-':
                return a - b;
            case '*':
                return a * b;
            case '/':
                // Division by zero raises UnsupportedOperationException rather than Java's
                // ArithmeticException.
                if (b == 0)
                    throw new UnsupportedOperationException("Cannot divide by zero");
                return a / b;
            case '|':
                return a | b;
            case '&':
                return a & b;
            // '»' and '«' stand for the shifts. >> keeps the sign, so -8 » 1 gives -4.
            case '»':
                return a >> b;
            case '«':
                return a << b;
            default:
                // Encoded operators are matched by their ordinal code, and each returns 1 for true
                // and 0 for false.
                if (op == (char) LogicalOperator.Lo_Or.ordinal()) {
                    if (a == 0 && b == 0) {
                        return 0;
                    } else {
                        return 1;
                    }
                } else if (op == (char) LogicalOperator.Lo_And.ordinal()) {
                    if (a == 0 || b == 0) {
                        return 0;
                    } else {
                        return 1;
                    }
                } else if (op == (char) LogicalOperator.Lo_GreaterEqual.ordinal()) {
                    if (a < b) {
                        return 0;
                    } else {
                        return 1;
                    }
                } else if (op == (char) LogicalOperator.Lo_LowerEqual.ordinal()) {
                    if (a > b) {
                        return 0;
                    } else {
                        return 1;
                    }
                } else if (op == (char) LogicalOperator.Lo_Greater.ordinal()) {
                    if (a <= b) {
                        return 0;
                    } else {
                        return 1;
                    }
                } else if (op == (char) LogicalOperator.Lo_Lower.ordinal()) {
                    if (a >= b) {
                        return 0;
                    } else {
                        return 1;
                    }
                } else if (op == (char) LogicalOperator.Lo_Equal.ordinal()) {
                    if (a != b) {
                        return 0;
                    } else {
                        return 1;
                    }
                } else if (op == (char) LogicalOperator.Lo_NotEqual.ordinal()) {
                    if (a == b) {
                        return 0;
                    } else {
                        return 1;
                    }
                } else {
                    // Any unrecognised code yields 0 rather than an error.
                    return 0;
                }
        }
    }

    /**
     * The ordinals 0..8 serve as operator codes in the ops stack. Reordering the constants changes
     * those codes and the level lookups that compare against them.
     */
    enum LogicalOperator {
        Lo_Unknown, Lo_Equal, Lo_NotEqual, Lo_Greater, Lo_Lower, Lo_LowerEqual, Lo_GreaterEqual, Lo_Or, Lo_And
    }

    private static LogicalOperator checkLogicalOps(char first, char second) {
        LogicalOperator opNo = LogicalOperator.Lo_Unknown;
        // The second character is tested first, so "<=" and ">=" take priority over the single '<'
        // and '>' checked below.
        if (second == '=') {
            if (first == '=') {
                opNo = LogicalOperator.Lo_Equal;
            } else if (first == '!') {
                opNo = LogicalOperator.Lo_NotEqual;
            } else if (first == '<') {
                opNo = LogicalOperator.Lo_LowerEqual;
            } else if (first == '>') {
                opNo = LogicalOperator.Lo_GreaterEqual;
            }
        } else if (first == '|' && second == '|') {
            opNo = LogicalOperator.Lo_Or;
        } else if (first == '&' && second == '&') {
            opNo = LogicalOperator.Lo_And;
        } else if (first == '>') {
            opNo = LogicalOperator.Lo_Greater;
        } else if (first == '<') {
            opNo = LogicalOperator.Lo_Lower;
        }
        return opNo;
    }

    // Return true if the character is a single-character arithmetic, bitwise or shift operator.
    private static boolean isOperator(char op) {
        return isHighPrecedenceOperator(op) || isLowPrecedenceOperator(op);
    }

    // Return true if the operator is one of * / | & » «.
    private static boolean isHighPrecedenceOperator(char op) {
        switch (op) {
            case '/':
            case '*':
            case '|':
            case '&':
            case '»':
            case '«':
                return true;
            default:
                return false;
        }
    }


    // Return true if the operator is either - or +.
    private static boolean isLowPrecedenceOperator(char op) {
        switch (op) {
            case '-':
            case '+':
                return true;
            default:
                return false;
        }
    }
}
