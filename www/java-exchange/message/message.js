var message = {};
message.welcome_to_access_the_bot_subscribe_to_our_channel = "Welcome! To use the bot, subscribe to our channel.";
message.subscribe = "Subscribe";
message.check_subscription = "Check subscription";
message.thanks_for_subscribe_and_press_play_button_to_start = "Thanks for subscribing! Press the Play button to start.";
message.you_are_not_subscribed_to_the_channel_yet_please_subscribe_and_enter = "You are not subscribed to the channel yet. Please subscribe and come back.";
