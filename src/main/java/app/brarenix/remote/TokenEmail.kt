package app.brarenix.remote

internal suspend fun MainActivity.tokenEmail(): String? {
                                                                // Returns null without calling Drive when no token
                                                                // is held.
                                                                var output = token?.let { token -> Drive.email(token) }
                                                                return output
                                                            }
