/*
 * Slot numbers into the text table that StringUtils fills from texts.bin: each constant is the
 * position of one zero-terminated string in resource order, and TEXTS_COUNT sizes the array. Some
 * slots hold the template syntax itself rather than display text, so editing those strings changes
 * what processText and getValue recognise.
 */
package com.cyreria;

public interface Texts {
            int ABOUT_TEXT                          = 0;
            int ADDITIONAL_FUNCTIONS_HELP           = 1;
            int AVAILABLE_STARTS_TEXT               = 2;
            int AVAILABLE_TIME_TEXT                 = 3;
            int BUTTON_ADDRBOOK_LABEL               = 4;
            int BUTTON_BACK_LABEL                   = 5;
            int BUTTON_BUY_LABEL                    = 6;
            int BUTTON_EMPTY_LABEL                  = 7;
            int BUTTON_EXIT_LABEL                   = 8;
            int BUTTON_HELP_LABEL                   = 9;
            int BUTTON_MENU_LABEL                   = 10;
            int BUTTON_MORE_GAMES_LABEL             = 11;
            int BUTTON_NEXT_LABEL                   = 12;
            int BUTTON_NO_LABEL                     = 13;
            int BUTTON_OK_LABEL                     = 14;
            int BUTTON_SEND_TO_FRIEND_LABEL         = 15;
            int BUTTON_START_LABEL                  = 16;
            int BUTTON_TRY_AGAIN_LABEL              = 17;
            int BUTTON_YES_LABEL                    = 18;
            int BUY_TEXT                            = 19;
            int CANNOT_GO_TO_PAGE                   = 20;
            int DEMO_IS_FINISHED                    = 21;
            int DEMO_IS_FINISHED_WELCOME_TEXT       = 22;
            int EMPTY_NUMBER_FIELD_TEXT             = 23;
            /**
             * Closes an expression; replaceExpression keeps the message from one character after
             * where this string is found.
             */
            int END_OF_EXPRESSION                   = 24;
            /**
             * Closes the variable name inside an expression; text before START_OF_VARIABLE becomes
             * the property passed to format.
             */
            int END_OF_VARIABLE                     = 25;
            int ERROR_WHILE_SENDING_MESSAGE_TEXT    = 26;
            int EXIT_TEXT                           = 27;
            /**
             * Property prefix that makes format render a seconds value as minutes and seconds.
             */
            int FORMAT_TIME                         = 28;
            int GO_TO_WAPSITE_TEXT                  = 29;
            int HELP_TEXT                           = 30;
            int ILLEGAL_ARGUMENT_EXCEPTION_TEXT     = 31;
            int IO_EXCEPTION_TEXT                   = 32;
            int LAUNCH_DEMO_TEXT                    = 33;
            int LAUNCH_LOCALIZATION_TEXT            = 34;
            int MANUAL_SEND_TO_SHORT_NUMBER_TEXT    = 35;
            int MESSAGE_TO_FRIEND_WAS_SEND_TEXT     = 36;
            int MESSAGE_TO_SHORT_NUMBER_WAS_SEND_TEXT = 37;
            int MINUTES1                            = 38;
            int MINUTES2                            = 39;
            int MINUTES3                            = 40;
            /**
             * Namespace whose properties are read from the host's getAppProperty.
             */
            int NAMESPACE_DESCRIPTOR_NAME           = 41;
            /**
             * Namespace whose properties getGameValue maps to demo state.
             */
            int NAMESPACE_GAME_NAME                 = 42;
            /**
             * Splits namespace from property at its first occurrence; an expression without it
             * makes getValue return null.
             */
            int NAMESPACE_SEPARATOR                 = 43;
            int NULL_POINTER_EXCEPTION_TEXT         = 44;
            int NUMBER                              = 45;
            int PROP_AVAILABLE_START_COUNT          = 46;
            int PROP_AVAILABLE_TIME                 = 47;
            int PROP_FRIEND_TEXT                    = 48;
            int PROP_GAME_NAME                      = 49;
            int PROP_IS_DEMO_FINISHED               = 50;
            int PROP_PAYMENT_TEXT                   = 51;
            int PROP_PHONE_NUMBER                   = 52;
            int PROP_SITE_URL                       = 53;
            int PROP_SMS_TEXT                       = 54;
            int SECONDS1                            = 55;
            int SECONDS2                            = 56;
            int SECONDS3                            = 57;
            int SENDING_FORBIDEN_TEXT               = 58;
            int SENDING_TEXT                        = 59;
            int SENDING_TO_FRIEND_FORBIDEN_TEXT     = 60;
            int SEND_TO_FRIEND_TEXT                 = 61;
            /**
             * Opens an expression; its first occurrence in a message is always the one handled
             * next.
             */
            int START_OF_EXPRESSION                 = 62;
            int START_OF_VARIABLE                   = 63;
            int TRY_ONE_MORE_TIME_TEXT              = 64;
            int WAITING_TEXT                        = 65;
            int WELCOME_DEMO_TIME_TEXT              = 66;
            int WELCOME_TEXT                        = 67;
            int WRONG_URL                           = 68;
            /**
             * One past the highest slot; a resource holding more strings loads only this many.
             */
            int TEXTS_COUNT                         = 69;
}
